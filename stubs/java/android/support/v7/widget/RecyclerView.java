/*
 * Stand-in for the Android support library's RecyclerView: a FrameLayout holding a framework
 * ListView that fills it and does the real row layout, recycling and scrolling. A BaseAdapter
 * bridges the ListView to the RecyclerView.Adapter, reusing a row's ViewHolder when the row
 * comes back.
 */
package android.support.v7.widget;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.Map;
import java.util.WeakHashMap;

public class RecyclerView extends FrameLayout {
    public static final int NO_POSITION = -1;

    private ListView listView;
    private RowAdapter rowAdapter;
    private Adapter<?> adapter;
    private LayoutManager layoutManager;
    // The holder of each row view; a map, so the rows' own tags stay free for the app.
    private final Map<View, ViewHolder> holders = new WeakHashMap<>();
    private final DataSetObserver adapterObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            rowAdapter.notifyDataSetChanged();
        }
    };

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        listView = new ListView(context);
        rowAdapter = new RowAdapter();
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Nothing to do: the ListView sizes itself from this view either way. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        if (this.layoutManager != null) {
            this.layoutManager.recyclerView = null;
        }
        this.layoutManager = layoutManager;
        if (layoutManager != null) {
            layoutManager.recyclerView = this;
        }
    }

    /** Shows the adapter's rows; its notifyDataSetChanged() refreshes them from then on. */
    public void setAdapter(Adapter<?> adapter) {
        if (this.adapter != null) {
            this.adapter.observable.unregisterObserver(adapterObserver);
        }
        this.adapter = adapter;
        holders.clear();
        if (adapter != null) {
            adapter.observable.registerObserver(adapterObserver);
            // Rows show even with no layout manager, which the support RecyclerView needs before
            // laying out anything.
            listView.setAdapter(rowAdapter);
        } else {
            listView.setAdapter(null);
        }
    }

    public Adapter<?> getAdapter() {
        return adapter;
    }

    /** The ListView that lays out the rows, for the layout manager. */
    ListView getListView() {
        return listView;
    }

    /** Feeds the ListView from the RecyclerView.Adapter. */
    private final class RowAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return adapter == null ? 0 : adapter.getItemCount();
        }

        /** The adapter has no item objects of its own; a row is known by its position. */
        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Adapter rawAdapter = adapter;
            ViewHolder holder = convertView == null ? null : holders.get(convertView);
            if (holder == null) {
                // Passes the ListView and type 0; the support RecyclerView passes itself and
                // getItemViewType(position).
                holder = rawAdapter.onCreateViewHolder(listView, 0);
                holders.put(holder.itemView, holder);
            }
            rawAdapter.onBindViewHolder(holder, position);
            return holder.itemView;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        final DataSetObservable observable = new DataSetObservable();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        /** Rebinds the rows on screen to the adapter's current data. */
        public final void notifyDataSetChanged() {
            observable.notifyChanged();
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }
    }

    public abstract static class LayoutManager {
        RecyclerView recyclerView;
    }
}
