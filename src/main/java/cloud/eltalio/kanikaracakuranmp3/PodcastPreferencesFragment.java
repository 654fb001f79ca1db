/*
 * Builds the preference screen from R.xml.podcast_preferences and keeps a list preference's
 * summary showing its current entry. It listens to the default shared preferences only between
 * onResume and onPause, and on each change updates the summary of the changed ListPreference.
 */
package cloud.eltalio.kanikaracakuranmp3;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference playModePreference;

    @Override
    public final void onCreatePreferences() {
        // preferenceManager is created by the superclass's onCreate; without it there is nothing
        // to inflate into.
        if (this.preferenceManager == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        } else {
            PreferenceScreen prefScreen = this.preferenceManager.inflateFromResource(R.xml.podcast_preferences, getPreferenceScreen());
            boolean result;
            // A new screen replaces the old one, which is detached first; getting the same screen
            // back leaves result false and triggers no rebinding.
            if (prefScreen != preferenceManager.preferenceScreen) {
                if (preferenceManager.preferenceScreen != null) {
                    preferenceManager.preferenceScreen.onDetached();
                }

                preferenceManager.preferenceScreen = prefScreen;
                result = true;
            } else {
                result = false;
            }

            if (result && prefScreen != null) {
                havePrefs = true;
                // The bind message is posted only once setup has finished and none is already
                // queued, so the screen is bound once however often this runs.
                if (initDone && !handler.hasMessages(MSG_BIND_PREFERENCES)) {
                    handler.obtainMessage(MSG_BIND_PREFERENCES).sendToTarget();
                }
            }

            playModePreference = (ListPreference) getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null) {
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set up the fields' initial values
        playModePreference.setSummary(playModePreference.getEntry().toString());

        // Start listening for changes
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null) {
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // findPreference returns null for keys not on this screen, which the instanceof test
        // rejects, so only ListPreferences shown here are updated.
        Preference preference = findPreference(key);

        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;

            listPreference.setSummary(listPreference.getEntry());
        }
    }
}
