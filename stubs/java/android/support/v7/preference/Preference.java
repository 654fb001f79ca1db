/*
 * Stand-in for the Android support library's Preference: one setting with a key, title, summary
 * and default value read from the android: attributes of its preference-XML tag. It remembers
 * the row view it is shown in, so a new summary appears at once.
 */
package android.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class Preference {
    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private final Context context;
    private final String key;
    private final CharSequence title;
    private final String defaultValue;
    private CharSequence summary;
    private View rowView;

    public Preference(Context context, AttributeSet attrs) {
        this.context = context;
        this.key = textOf(readText(context, attrs, "key"));
        this.title = readText(context, attrs, "title");
        this.summary = readText(context, attrs, "summary");
        this.defaultValue = textOf(readText(context, attrs, "defaultValue"));
    }

    /** An android: attribute as text, following a resource reference; null when absent. */
    static CharSequence readText(Context context, AttributeSet attrs, String name) {
        if (attrs == null) {
            return null;
        }
        // Reads only android: attributes; the support Preference also accepts the app: namespace.
        int resId = attrs.getAttributeResourceValue(ANDROID_NS, name, 0);
        if (resId != 0) {
            return context.getText(resId);
        }
        return attrs.getAttributeValue(ANDROID_NS, name);
    }

    private static String textOf(CharSequence text) {
        return text == null ? null : text.toString();
    }

    Context getContext() {
        return context;
    }

    public String getKey() {
        return key;
    }

    public CharSequence getTitle() {
        return title;
    }

    String getDefaultValue() {
        return defaultValue;
    }

    /** Changes the summary, and the shown row's second line with it. */
    public void setSummary(CharSequence summary) {
        this.summary = summary;
        if (rowView != null) {
            showIn(rowView);
        }
    }

    /** Shows this preference in a row with android.R.id.text1 (title) and text2 (summary). */
    void bindView(View row) {
        rowView = row;
        showIn(row);
    }

    void unbindView() {
        rowView = null;
    }

    private void showIn(View row) {
        TextView titleView = (TextView) row.findViewById(android.R.id.text1);
        TextView summaryView = (TextView) row.findViewById(android.R.id.text2);
        titleView.setText(title);
        summaryView.setText(summary);
        summaryView.setVisibility(summary == null || summary.length() == 0 ? View.GONE : View.VISIBLE);
    }

    /** Called when the row is tapped; true when the preference did something with it. */
    boolean onClick() {
        // Does nothing here; the support Preference also runs its click listener and intent.
        return false;
    }
}
