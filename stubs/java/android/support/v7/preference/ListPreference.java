/*
 * Stand-in for the Android support library's ListPreference: a choice among android:entries,
 * stored as the matching android:entryValues string in the default SharedPreferences under its
 * key. Tapping it opens a single-choice AlertDialog.
 */
package android.support.v7.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;

public class ListPreference extends Preference {
    private final CharSequence[] entries;
    private final CharSequence[] entryValues;

    public ListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        entries = readArray(context, attrs, "entries");
        entryValues = readArray(context, attrs, "entryValues");
    }

    private static CharSequence[] readArray(Context context, AttributeSet attrs, String name) {
        int resId = attrs.getAttributeResourceValue(ANDROID_NS, name, 0);
        return resId == 0 ? new CharSequence[0] : context.getResources().getTextArray(resId);
    }

    private String getValue() {
        return PreferenceManager.getDefaultSharedPreferences(getContext())
                .getString(getKey(), getDefaultValue());
    }

    private int indexOfValue(String value) {
        if (value != null) {
            for (int i = 0; i < entryValues.length; i++) {
                if (value.contentEquals(entryValues[i])) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** The entry shown for the current value, or null when the value is none of the entries. */
    public CharSequence getEntry() {
        int index = indexOfValue(getValue());
        return index >= 0 && index < entries.length ? entries[index] : null;
    }

    /** Offers the entries; choosing one saves its value, which tells the registered listeners. */
    @Override
    boolean onClick() {
        new AlertDialog.Builder(getContext())
                .setTitle(getTitle())
                .setSingleChoiceItems(entries, indexOfValue(getValue()), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which >= 0 && which < entryValues.length) {
                            // Saves without asking a change listener; the support ListPreference
                            // calls callChangeListener first.
                            PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                                    .putString(getKey(), entryValues[which].toString())
                                    .apply();
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        return true;
    }
}
