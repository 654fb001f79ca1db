package cloud.eltalio.kanikaracakuranmp3;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;

/**
 * The player behind both podcast screens: it plays the items of one static playlist with a
 * MediaPlayer, keeps the playlist's current index and player state in step, and reports its
 * state, position, track and errors through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    private static final String TAG = "AudioService";
    private static final String PREFIX = "cloud.eltalio.kanikaracakuranmp3.";

    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String ACTION_PREV = PREFIX + "audio.action.PREV";

    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_SEEK_TO = PREFIX + "extra.SEEK_TO";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";

    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_CURRENT_ITEM = PREFIX + "extra.CURRENT_ITEM";
    static final String EXTRA_FILE = PREFIX + "extra.FILE";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    private static final String PLAYLIST_LOADED = "cloud.eltalio.kanikaracakuranmp3.Podcast18871.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /** How often POSITION_CHANGED is sent while playing with updates enabled. */
    static final long POSITION_UPDATE_MS = 1000;

    /** Where the sound of the current item comes from. */
    private enum Source { NONE, ASSET, FILE, CACHE, STREAM }

    // Set from any thread (the playlist manager loads on its worker thread); the service takes a
    // new one up on the main thread (syncedPlaylist).
    private static volatile Playlist playlist;
    // The service while it runs, so that a playlist handed over follows its player at once.
    private static volatile AudioService runningService;

    public PlayerState state = PlayerState.Stopped;
    /**
     * -1 while no track is selected.
     */
    public int currentTrackIndex = -1;
    public int playerType;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    // The playlist the fields below were last matched with.
    private Playlist syncedWith;
    private MediaPlayer player;
    // The item the player holds (or last held); null before the first track.
    private AudioItem currentItem;
    private Source source = Source.NONE;
    // A position to seek to once the player is prepared; -1 for none.
    private int pendingSeek = -1;
    // A pause asked for while preparing: the prepared track then stays paused.
    private boolean pausePending;
    /**
     * False keeps a freshly prepared track paused instead of starting it (see onPrepared).
     */
    private boolean autoPlay = true;
    private boolean updatesEnabled;
    private String nowPlayingText;
    // A play request that came while there was no playlist: carried out once the playlist loads.
    private Intent pendingPlay;

    private AudioCacheService cacheService;
    private boolean cacheBindRequested;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = ((ServiceBinder<AudioCacheService>) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any of the three playlist broadcasts ends the wait, so a load that fails or finds
            // nothing drops the request; only PLAYLIST_LOADED carries it out.
            Intent request = pendingPlay;
            pendingPlay = null;
            if (request != null && PLAYLIST_LOADED.equals(intent.getAction())) {
                // Without its load intent the request is dropped if the loaded playlist is empty.
                request.removeExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                play(request);
            }
        }
    };

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // Syncing first may stop the player for a new playlist, and the state check below then
            // ends the loop.
            syncedPlaylist();
            if (state == PlayerState.Playing && updatesEnabled) {
                broadcastPosition(getPosition());
                handler.postDelayed(this, POSITION_UPDATE_MS);
            }
        }
    };

    /**
     * Makes p the playlist the service plays (null: none). When p holds the current item, p's
     * index and player state follow the player at once; when it does not, an active player stops
     * at the service's next action or player event.
     */
    public static void setPlaylist(Playlist p) {
        AudioService service = runningService;
        // The running service follows p before p is published, so p shows the player's index and
        // state at once. syncedWith still differs, so the service checks p again at its next
        // action.
        if (service != null && p != null && p != playlist) {
            service.follow(p);
        }
        playlist = p;
    }

    public static Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes p, a newer copy of the playlist held now, carrying over the current item's index
     * (found by uri) and the player state. Does nothing for another playlist, the same object, or
     * a copy without the current item (a screen hands over the full playlist later).
     */
    public static void updatePlaylist(Playlist p) {
        Playlist held = playlist;
        if (p == null || held == null || held == p || !held.isSame(p)) {
            return;
        }
        AudioItem item = held.getCurrentItem();
        if (item != null) {
            // The item is matched by uri only; when p lacks it, both playlists stay as they are.
            int index = p.indexOf(item.uri);
            if (index == -1) {
                return;
            }
            p.setCurrentIndex(index);
        }
        // The state is copied here too, because without a running service setPlaylist does not
        // call follow.
        p.playerState = held.playerState;
        setPlaylist(p);
    }

    /** The static playlist, after finding the player's current item in it if it is new. */
    private Playlist syncedPlaylist() {
        Playlist p = playlist;
        if (p == syncedWith) {
            return p;
        }
        // syncedWith is set before follow and stopPlayback because setState calls back into
        // syncedPlaylist, and that inner call must return at once instead of syncing again.
        syncedWith = p;
        int index = p != null ? follow(p) : -1;
        if (index == -1) {
            if (isActive()) {
                // Stopping comes before currentItem is cleared so that the old item's cache status
                // is set to STOPPED.
                stopPlayback();
            }
            currentTrackIndex = -1;
            currentItem = null;
            source = Source.NONE;
        } else {
            currentTrackIndex = index;
        }
        return p;
    }

    /**
     * Gives p the player's state and, while a track is loaded, the index of that track in p.
     * Returns that index, -1 when p does not hold the player's item.
     */
    private int follow(Playlist p) {
        AudioItem item = currentItem;
        int index = item != null ? p.indexOf(item.uri) : -1;
        // A stopped player leaves the playlist's selection alone and only passes on its state.
        if (index != -1 && isActive()) {
            p.setCurrentIndex(index);
        }
        p.playerState = state;
        return index;
    }

    /**
     * The synced playlist; while a track is loaded its current index is that track's, so NEXT,
     * PREV and completion move on from what is playing.
     */
    private Playlist playingPlaylist() {
        Playlist p = syncedPlaylist();
        if (p != null && isActive() && p.isValidIndex(currentTrackIndex)) {
            p.setCurrentIndex(currentTrackIndex);
        }
        return p;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter(PLAYLIST_LOADED);
        filter.addAction("cloud.eltalio.kanikaracakuranmp3.Podcast18871.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction("cloud.eltalio.kanikaracakuranmp3.Podcast18871.PlaylistManager.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistReceiver, filter);
        runningService = this;
        Playlist p = playlist;
        // It is marked synced because a new service has no current item to look up in it.
        syncedWith = p;
        if (p != null) {
            // Nothing plays in a new service, whatever a loaded playlist remembers.
            p.playerState = PlayerState.Stopped;
        }
        Intent intent = new Intent("cloud.eltalio.kanikaracakuranmp3.AudioCache.action.START", null, this, AudioCacheService.class);
        // The result is kept so that onDestroy unbinds only after a bind that was accepted.
        cacheBindRequested = bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            // A null intent, or one without an action, does nothing.
            return START_NOT_STICKY;
        }
        // Syncing first makes every action below act on the latest playlist.
        syncedPlaylist();
        // Every action may bring the player type.
        if (intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            // An intent without the extra keeps the current type.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
        } else if (ACTION_NEXT.equals(action)) {
            Playlist p = playingPlaylist();
            if (p != null) {
                changeTrack(p.next(Playlist.AdvanceReason.MANUAL));
            }
        } else if (ACTION_PREV.equals(action)) {
            Playlist p = playingPlaylist();
            if (p != null) {
                changeTrack(p.previous());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (runningService == this) {
            runningService = null;
        }
        broadcastManager.unregisterReceiver(playlistReceiver);
        // The updater is removed before the player is released, so it cannot reach a null player
        // while the state is still Playing.
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
        if (isActive()) {
            // The stop comes after the release so that the screens and the cache hear that
            // playback ended.
            setState(PlayerState.Stopped);
        }
        source = Source.NONE;
        if (cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBindRequested = false;
            cacheService = null;
        }
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    private void play(Intent intent) {
        Playlist p = syncedPlaylist();
        if (p == null || p.size() == 0) {
            // The screen's load request brings the playlist back into memory.
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                    // The request is kept only when the load request went out; the playlist
                    // broadcast replays it.
                    pendingPlay = intent;
                } catch (PendingIntent.CanceledException e) {
                    Log.w(TAG, "playlist load intent was cancelled", e);
                }
            }
            return;
        }
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        if (index < 0) {
            // With no index asked for, the playlist's current one is used, or the first when that
            // is -1.
            index = Math.max(p.getCurrentIndex(), 0);
        }
        if (!p.isValidIndex(index)) {
            Log.w(TAG, "no track " + index + " in a playlist of " + p.size());
            return;
        }
        int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, 0);
        // Both index and item must match, so a playlist whose entry at this index changed starts
        // the new item afresh.
        boolean sameTrack = index == currentTrackIndex && AudioItem.isSame(currentItem, p.getItem(index));
        if (sameTrack && state == PlayerState.Paused) {
            if (seekTo > 0) {
                // A seekTo of 0 means none, so resuming continues from the paused position.
                player.seekTo(seekTo);
            }
            player.start();
            setState(PlayerState.Playing);
        } else if (sameTrack && state == PlayerState.Preparing) {
            // A PLAY during preparing cancels a pause asked for earlier.
            pausePending = false;
            if (seekTo > 0) {
                pendingSeek = seekTo;
            }
        } else if (!sameTrack || state == PlayerState.Stopped) {
            startTrack(index, seekTo);
        }
        // A PLAY of the track that is playing already leaves it playing.
    }

    private void pause() {
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
            broadcastPosition(getPosition());
        } else if (state == PlayerState.Preparing) {
            pausePending = true;
        }
    }

    /** Stops the player: state Stopped, position back to the start. */
    private void stopPlayback() {
        // This is read before setState, which makes isActive() false.
        boolean wasActive = isActive();
        if (player != null) {
            player.reset();
        }
        pausePending = false;
        setState(PlayerState.Stopped);
        if (wasActive) {
            broadcastPosition(0);
        }
    }

    /**
     * After NEXT or PREV moved the playlist to index: an active player plays it, a stopped one
     * only selects it. -1 (no such track) changes nothing.
     */
    private void changeTrack(int index) {
        Playlist p = syncedPlaylist();
        if (index == -1 || p == null) {
            return;
        }
        if (isActive()) {
            startTrack(index, 0);
        } else {
            selectTrack(p, index);
        }
    }

    /**
     * Points the service and p at index without loading it. TRACK_CHANGED goes out only when the
     * index differs.
     */
    private void selectTrack(Playlist p, int index) {
        boolean changed = index != currentTrackIndex;
        currentTrackIndex = index;
        currentItem = p.getItem(index);
        // There is no source until startTrack sets one, so isStreaming() and isCachedNow() stay
        // false for a track that is only selected.
        source = Source.NONE;
        p.setCurrentIndex(index);
        if (changed) {
            Intent intent = newBroadcast(BROADCAST_TRACK_CHANGED);
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            broadcastManager.sendBroadcast(intent);
        }
        updateNowPlayingText();
    }

    /** Loads the track at index into the player and prepares it; onPrepared starts it. */
    private void startTrack(int index, int seekTo) {
        Playlist p = syncedPlaylist();
        AudioItem item = p.getItem(index);
        if (index != currentTrackIndex) {
            // A seek remembered for the old track does not apply to this one.
            pendingSeek = -1;
        }
        // A seek asked for now replaces any remembered one. With 0, a restart of the same index
        // keeps a seek set while stopped.
        if (seekTo > 0) {
            pendingSeek = seekTo;
        }
        pausePending = false;
        handler.removeCallbacks(positionUpdater);
        if (isActive() && !AudioItem.isSame(currentItem, item)) {
            // The old item's status is set before selectTrack replaces currentItem.
            setCacheStatus(currentItem, CacheItem.CacheState.STOPPED);
        }
        selectTrack(p, index);
        // One MediaPlayer is reused; reset() returns it to the idle state that setDataSource
        // needs.
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        } else {
            player.reset();
        }
        try {
            source = setSource(player, p, item);
            // Preparing is set only once a source is in place; a source that throws ends in
            // failed() instead.
            setState(PlayerState.Preparing);
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            Log.w(TAG, "cannot play " + item.uri, e);
            failed();
        }
    }

    private Source setSource(MediaPlayer mp, Playlist p, AudioItem item) throws IOException {
        if (item.isAsset()) {
            String folder = p.folder;
            // For example, folder "ep" and uri "a.mp3" open the asset "ep/a.mp3".
            String path = folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri;
            AssetFileDescriptor fd = getAssets().openFd(path);
            try {
                mp.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } finally {
                // MediaPlayer lets the caller close the descriptor once setDataSource has
                // returned.
                fd.close();
            }
            return Source.ASSET;
        }
        if (item.isRemote()) {
            AudioCacheService cache = cacheService;
            // A download is used only once the cache reports it ready; otherwise the uri is
            // streamed.
            if (cache != null && cache.isReady(item.uri)) {
                mp.setDataSource(cache.getFilePath(item.uri));
                return Source.CACHE;
            }
            mp.setDataSource(item.uri);
            return Source.STREAM;
        }
        if (item.isLocal()) {
            // A "file:" uri is turned into its path; an absolute path is used as it is.
            mp.setDataSource(item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri);
            return Source.FILE;
        }
        // Items with an empty uri or an unknown scheme end up here, and startTrack reports them
        // through failed().
        throw new IOException("no playable source: \"" + item.uri + "\"");
    }

    /** A track that cannot be played: the player stops and the screens get an ERROR. */
    private void failed() {
        if (player != null) {
            player.reset();
        }
        source = Source.NONE;
        pendingSeek = -1;
        pausePending = false;
        setState(PlayerState.Stopped);
        // This is set after setState has marked the item STOPPED, so ERROR is the status left.
        setCacheStatus(currentItem, CacheItem.CacheState.ERROR);
        AudioItem item = getCurrentItem();
        String name = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        if (name == null || name.length() == 0) {
            name = getString(R.string.no_track);
        }
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_unable_to_play, name));
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Skips a prepare from a player no longer in use, and one that completes after a stop or
        // an error has left Preparing.
        if (mp != player || state != PlayerState.Preparing) {
            return;
        }
        int seek = pendingSeek;
        pendingSeek = -1;
        if (seek > 0) {
            mp.seekTo(seek);
        }
        if (autoPlay && !pausePending) {
            mp.start();
            setState(PlayerState.Playing);
        } else {
            setState(PlayerState.Paused);
            // The seek may still be under way, so its target is the position to report.
            broadcastPosition(seek > 0 ? seek : getPosition());
        }
        pausePending = false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        Playlist p = playingPlaylist();
        if (!isActive()) {
            // The new playlist did not hold the finished track: the player has stopped already.
            return;
        }
        int next = p != null ? p.next(Playlist.AdvanceReason.COMPLETED) : -1;
        if (next == -1) {
            // The playlist stays on the finished track; stopping rewinds its position to 0.
            if (p != null) {
                p.setCurrentIndex(currentTrackIndex);
            }
            stopPlayback();
        } else {
            // The finished episode starts from the beginning next time.
            broadcastPosition(0);
            // startTrack must come after that broadcast: it replaces currentItem, whose uri the
            // broadcast carries.
            startTrack(next, 0);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            Log.w(TAG, "player error " + what + "/" + extra + " on " + getCurrentItem().uri);
            failed();
        }
        // Returning true keeps MediaPlayer from also calling onCompletion after the error, for
        // stale players too.
        return true;
    }

    private void setState(PlayerState newState) {
        state = newState;
        // The synced playlist always carries the service's state.
        Playlist p = syncedPlaylist();
        if (p != null) {
            p.playerState = newState;
        }
        // Every state change cancels the timer; only Playing with updates enabled starts it again.
        handler.removeCallbacks(positionUpdater);
        if (newState == PlayerState.Playing && updatesEnabled) {
            handler.postDelayed(positionUpdater, POSITION_UPDATE_MS);
        }
        if (newState == PlayerState.Playing) {
            // A cached file shows as PLAYING and a stream as STREAMING; Preparing leaves the
            // status as it was.
            setCacheStatus(currentItem, source == Source.CACHE ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
        } else if (newState == PlayerState.Paused) {
            setCacheStatus(currentItem, CacheItem.CacheState.PAUSED);
        } else if (newState == PlayerState.Stopped) {
            setCacheStatus(currentItem, CacheItem.CacheState.STOPPED);
        }
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        intent.putExtra(EXTRA_CURRENT_ITEM, getCurrentItem());
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Keeps the download cache's status of a remote item in step with the player, as the screens
     * show that status (and the list resets it for items that are no longer current).
     */
    private void setCacheStatus(AudioItem item, CacheItem.CacheState status) {
        AudioCacheService cache = cacheService;
        if (cache != null && item != null && item.isRemote()) {
            cache.setStatus(item.uri, status);
        }
    }

    public PlayerState getState() {
        return state;
    }

    public int getPlayerType() {
        return playerType;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public boolean isPrepared() {
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    public boolean isActive() {
        return state != PlayerState.Stopped;
    }

    public boolean isStreaming() {
        return source == Source.STREAM;
    }

    public boolean isStreamingNow() {
        return isStreaming() && isActive();
    }

    public boolean isCachedNow() {
        return source == Source.CACHE && isActive();
    }

    /** The position in ms, -1 when no track is prepared. */
    public int getPosition() {
        // Playing or Paused implies a player exists; onDestroy sets Stopped once it has released
        // the player.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** The length of the prepared track in ms, 0 when none is prepared or it is unknown. */
    public int getDuration() {
        // A negative length, which MediaPlayer reports when it knows none, becomes 0.
        return isPrepared() ? Math.max(player.getDuration(), 0) : 0;
    }

    /** Seeks the prepared track; before a track is prepared the position waits for it. */
    public void seekTo(int ms) {
        if (isPrepared()) {
            player.seekTo(ms);
            broadcastPosition(ms);
        } else if (ms >= 0) {
            pendingSeek = ms;
        }
    }

    /** The item the player holds, AudioItem.empty() when there is none. */
    public AudioItem getCurrentItem() {
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    public String getNowPlayingText() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        Playlist p = playlist;
        if (p != null) {
            p.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        Playlist p = playlist;
        return p != null && p.shuffleMode != null ? p.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Turns the POSITION_CHANGED broadcasts sent while playing on or off. */
    public void setUpdatesEnabled(boolean enabled) {
        updatesEnabled = enabled;
        handler.removeCallbacks(positionUpdater);
        if (enabled && state == PlayerState.Playing) {
            handler.postDelayed(positionUpdater, POSITION_UPDATE_MS);
        }
    }

    private Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void broadcastPosition(int position) {
        Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_FILE, getCurrentItem().uri);
        // -1 (nothing prepared) goes out as 0.
        intent.putExtra(EXTRA_SEEK_POSITION, Math.max(position, 0));
        broadcastManager.sendBroadcast(intent);
    }

    private void updateNowPlayingText() {
        String text = getNowPlayingText();
        // The text is sent only when it changes; nowPlayingText starts as null, so the first call
        // always sends.
        if (!text.equals(nowPlayingText)) {
            nowPlayingText = text;
            Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
            broadcastManager.sendBroadcast(intent);
        }
    }
}
