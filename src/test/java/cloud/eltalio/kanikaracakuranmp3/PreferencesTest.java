/*
 * Robolectric tests of the PodcastPreferences screen. Choosing Download for the play mode must
 * update both the row's summary and the stored mode that getPlayMode reads. The action bar's up
 * arrow must finish the screen. Rows are found on screen by their title text rather than by their
 * position.
 */
package cloud.eltalio.kanikaracakuranmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    private Host host;
    private PodcastPreferences activity;

    @Before
    public void setUp() {
        host = new Host();
        activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        host.settle();
    }

    /** The shown row whose first line (android.R.id.text1) is this title. */
    private static View rowTitled(View view, String title) {
        // Depth-first search in which the first text1 TextView with this title wins, and its
        // parent, the whole row, is returned. It gives null when no shown view matches, which the
        // test turns into a named assertion failure.
        if (view instanceof TextView && view.getId() == android.R.id.text1
                && title.contentEquals(((TextView) view).getText())) {
            return (View) view.getParent();
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View row = rowTitled(group.getChildAt(i), title);
                if (row != null) {
                    return row;
                }
            }
        }
        return null;
    }

    private static String summaryOf(View row) {
        // The summary is the row's second line, text2.
        return ((TextView) row.findViewById(android.R.id.text2)).getText().toString();
    }

    @Test
    public void choosingDownloadChangesTheSummaryAndThePlayMode() {
        View row = rowTitled(activity.findViewById(R.id.podcast_pref_content), "Play mode");
        assertNotNull("the play-mode row", row);
        assertEquals("Stream", summaryOf(row));
        assertEquals(PlayMode.STREAM, PodcastPreferences.getPlayMode(activity));

        assertTrue(row.performClick());
        // The latest dialog is the list of play modes that the row click opened. Entry 1 must read
        // Download before it is chosen.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("the play-mode choices", dialog);
        assertEquals("Download", dialog.getListView().getAdapter().getItem(1).toString());
        shadowOf(dialog).clickOnItem(1);
        host.settle();

        // Choosing an entry closes the dialog and stores the mode, so after settling the summary
        // and getPlayMode both say Download.
        assertFalse(dialog.isShowing());
        assertEquals("Download", summaryOf(row));
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getPlayMode(activity));
    }

    @Test
    public void upArrowClosesTheScreen() {
        assertEquals("Preferences", activity.getActionBar().getTitle().toString());
        assertFalse(activity.isFinishing());

        // android.R.id.home is the id the up arrow reports as a menu item.
        shadowOf(activity).clickMenuItem(android.R.id.home);

        assertTrue(activity.isFinishing());
    }
}
