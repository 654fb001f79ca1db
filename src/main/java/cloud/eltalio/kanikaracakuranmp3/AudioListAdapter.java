/*
 * Turns a Playlist into list rows and sends taps and long presses back out by row position. The
 * playlist and the download cache are held as swappable references, and either setter redraws
 * every row, since the item count and all status texts may change with them. Binding reads each
 * row's title and asks getStatusText, which prefers the playlist's own player state for the
 * current row and the cache's state for all others. Without a playlist the list is empty.
 */
package cloud.eltalio.kanikaracakuranmp3;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of the episode list: each shows the episode's title and its state, the player's state
 * for the playlist's current item and the download cache's state for the others. A tap goes to
 * the OnItemClickListener, a long press opens a context menu that the OnCreateItemMenuListener
 * fills.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnCreateItemMenuListener {
        void onCreateItemMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnCreateItemMenuListener menuListener;
    private Playlist playlist;
    private AudioCacheApi cache;

    public AudioListAdapter(Context context, OnItemClickListener clickListener,
            OnCreateItemMenuListener menuListener, Playlist playlist, AudioCacheApi cache) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cache = cache;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * A null cache is allowed; rows then show no cache status.
     */
    public void setCache(AudioCacheApi cache) {
        this.cache = cache;
        notifyDataSetChanged();
    }

    /** The item at position, null outside the list. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false leaves attaching the row to the RecyclerView, which adds it itself.
        View view = LayoutInflater.from(context).inflate(R.layout.audio_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        AudioItem item = getItem(position);
        String title = "";
        if (item != null) {
            // An item with a null or empty title shows its uri instead, so a title of "" with uri
            // "a.mp3" shows "a.mp3".
            title = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        }
        holder.titleView.setText(title);
        holder.statusView.setText(item != null ? getStatusText(item, position) : "");

        // The position is fixed when the row is bound; each notifyDataSetChanged rebinds the rows,
        // so it stays in step with the playlist the setters hand in.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both listeners may be null; the row then ignores the tap or adds nothing to the
                // menu.
                if (clickListener != null) {
                    clickListener.onItemClick(position);
                }
            }
        });
        holder.itemView.setLongClickable(true);
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                if (menuListener != null) {
                    menuListener.onCreateItemMenu(menu, position);
                }
            }
        });
    }

    /**
     * The player's state while this row is the playlist's current item and the player is not
     * stopped; otherwise the cache's state, empty when the cache knows nothing of the item.
     */
    private String getStatusText(AudioItem item, int position) {
        // The playlist is non-null here: the caller passes only a non-null item, and getItem
        // returns one only when there is a playlist.
        AudioService.PlayerState playerState = playlist.playerState;
        if (playlist.isCurrent(position) && playerState != null && playerState != AudioService.PlayerState.Stopped) {
            switch (playerState) {
                case Playing:
                    return CacheItem.CacheState.PLAYING.getLabel(context);
                case Paused:
                    return CacheItem.CacheState.PAUSED.getLabel(context);
                // Stopped is excluded above, so this case covers Preparing, which is shown as
                // buffering.
                default:
                    return context.getString(R.string.buffering);
            }
        }
        CacheItem.CacheState cacheState = cache != null ? cache.getStatus(item.uri) : null;
        // NONE and a missing cache or record both give an empty status, so only items the cache
        // tracks get a label.
        if (cacheState == null || cacheState == CacheItem.CacheState.NONE) {
            return "";
        }
        return cacheState.getLabel(context);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final TextView statusView;

        public ViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.item_title);
            statusView = (TextView) itemView.findViewById(R.id.item_status);
        }
    }
}
