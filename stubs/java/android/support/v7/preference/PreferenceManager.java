/*
 * Stand-in for the Android support library's PreferenceManager: gives the default
 * SharedPreferences, inflates preference XML into a PreferenceScreen, and holds the current
 * screen.
 */
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.InflateException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

public class PreferenceManager {
    private static final String PACKAGE = "android.support.v7.preference.";

    private final Context context;
    /** The screen currently shown. */
    public PreferenceScreen preferenceScreen;

    public PreferenceManager(Context context) {
        this.context = context;
    }

    /** The same file the framework's own default preferences use. */
    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    /**
     * Inflates the preference XML (a PreferenceScreen of ListPreferences). Its children go into
     * root when given, else into the screen the XML's root tag makes; that screen is returned.
     */
    public PreferenceScreen inflateFromResource(int xmlRes, PreferenceScreen root) {
        XmlResourceParser parser = context.getResources().getXml(xmlRes);
        try {
            PreferenceScreen screen = root;
            int event;
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                AttributeSet attrs = Xml.asAttributeSet(parser);
                if (parser.getDepth() == 1 && isTag(name, "PreferenceScreen")) {
                    if (screen == null) {
                        screen = new PreferenceScreen(context, attrs);
                    }
                } else if (parser.getDepth() == 2 && screen != null && isTag(name, "ListPreference")) {
                    screen.addPreference(new ListPreference(context, attrs));
                } else {
                    // Other tags throw here, while the support inflater builds any Preference
                    // class or category.
                    throw new InflateException(parser.getPositionDescription()
                            + ": unsupported preference tag <" + name + ">");
                }
            }
            return screen;
        } catch (XmlPullParserException | IOException e) {
            throw new InflateException("Cannot read preference XML " + xmlRes, e);
        } finally {
            parser.close();
        }
    }

    private static boolean isTag(String name, String shortName) {
        return shortName.equals(name) || (PACKAGE + shortName).equals(name);
    }
}
