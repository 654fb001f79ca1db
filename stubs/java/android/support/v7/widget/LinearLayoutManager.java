/*
 * Stand-in for the Android support library's LinearLayoutManager: a vertical list. The
 * RecyclerView stand-in lays its rows out in a ListView, so scrolling and visibility questions
 * go to that ListView.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
    }

    /** Brings the row to the top of the list; works before the first layout too. */
    public void scrollToPosition(int position) {
        if (recyclerView != null) {
            // Puts the row on top; the support class scrolls only until visible.
            recyclerView.getListView().setSelection(position);
        }
    }

    /** The adapter position of the first row shown whole, or -1 when there is none. */
    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView == null) {
            return RecyclerView.NO_POSITION;
        }
        ListView listView = recyclerView.getListView();
        int height = listView.getHeight();
        for (int i = 0; i < listView.getChildCount(); i++) {
            View child = listView.getChildAt(i);
            if (child.getTop() >= 0 && child.getBottom() <= height) {
                return listView.getFirstVisiblePosition() + i;
            }
        }
        return RecyclerView.NO_POSITION;
    }
}
