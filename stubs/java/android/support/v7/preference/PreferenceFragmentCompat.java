/*
 * Stand-in for the Android support library's PreferenceFragmentCompat: a framework Fragment
 * that shows its PreferenceScreen as a scrolling column of two-line rows (title and summary).
 * Tapping a row hands the tap to its preference (a ListPreference opens its choice dialog).
 */
package android.support.v7.preference;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * Extends the framework Fragment, not the support Fragment the real class extends.
 */
public abstract class PreferenceFragmentCompat extends Fragment {
    protected static final int MSG_BIND_PREFERENCES = 1;

    /** Made in onCreate, before onCreatePreferences() builds the screen. */
    protected PreferenceManager preferenceManager;
    /** The screen has preferences to show. */
    protected boolean havePrefs;
    /** The views are ready for binding. */
    protected boolean initDone;
    /** MSG_BIND_PREFERENCES binds the screen's preferences to rows. */
    protected final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if (message.what != MSG_BIND_PREFERENCES) {
                return false;
            }
            bindPreferences();
            return true;
        }
    });

    private LinearLayout rows;

    /** Builds the screen: inflates the preference XML and makes it the manager's screen. */
    public abstract void onCreatePreferences();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferenceManager = new PreferenceManager(getActivity());
        // Called without arguments; the support class passes savedInstanceState and a root key.
        onCreatePreferences();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scrollView = new ScrollView(inflater.getContext());
        rows = new LinearLayout(inflater.getContext());
        rows.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(rows, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return scrollView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initDone = true;
        // Binds now, also covering a MSG_BIND_PREFERENCES that was posted before the rows existed.
        if (havePrefs) {
            handler.removeMessages(MSG_BIND_PREFERENCES);
            bindPreferences();
        }
    }

    @Override
    public void onDestroyView() {
        handler.removeMessages(MSG_BIND_PREFERENCES);
        initDone = false;
        PreferenceScreen screen = getPreferenceScreen();
        if (screen != null) {
            for (int i = 0; i < screen.getPreferenceCount(); i++) {
                screen.getPreference(i).unbindView();
            }
        }
        rows = null;
        super.onDestroyView();
    }

    /** The screen being shown, or null before onCreatePreferences() made one. */
    public PreferenceScreen getPreferenceScreen() {
        return preferenceManager == null ? null : preferenceManager.preferenceScreen;
    }

    /** The preference with this key on the screen, or null. */
    public Preference findPreference(String key) {
        PreferenceScreen screen = getPreferenceScreen();
        return screen == null ? null : screen.findPreference(key);
    }

    private void bindPreferences() {
        PreferenceScreen screen = getPreferenceScreen();
        if (rows == null || screen == null) {
            return;
        }
        rows.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(rows.getContext());
        TypedValue background = new TypedValue();
        boolean hasBackground = rows.getContext().getTheme()
                .resolveAttribute(android.R.attr.selectableItemBackground, background, true);
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            final Preference preference = screen.getPreference(i);
            View row = inflater.inflate(android.R.layout.simple_list_item_2, rows, false);
            if (hasBackground && background.resourceId != 0) {
                row.setBackgroundResource(background.resourceId);
            }
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    preference.onClick();
                }
            });
            preference.bindView(row);
            rows.addView(row);
        }
    }
}
