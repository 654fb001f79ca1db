/*
 * Stand-in for the Android support library's PreferenceScreen: the root of a preference XML,
 * holding its child preferences in order.
 */
package android.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

public class PreferenceScreen extends Preference {
    private final List<Preference> preferences = new ArrayList<>();

    public PreferenceScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void addPreference(Preference preference) {
        preferences.add(preference);
    }

    int getPreferenceCount() {
        return preferences.size();
    }

    Preference getPreference(int index) {
        return preferences.get(index);
    }

    /** The child with this key, or null. */
    public Preference findPreference(String key) {
        if (key == null) {
            return null;
        }
        for (Preference preference : preferences) {
            if (key.equals(preference.getKey())) {
                return preference;
            }
        }
        return null;
    }

    /** Detaches the screen when another one replaces it: drops its rows and its children. */
    public void onDetached() {
        for (Preference preference : preferences) {
            preference.unbindView();
        }
        // Clears the children, which the support onDetached does not.
        preferences.clear();
        unbindView();
    }
}
