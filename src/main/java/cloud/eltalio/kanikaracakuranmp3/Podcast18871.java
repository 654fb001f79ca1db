/*
 * Shows a podcast's track list and drives playback and downloads through two bound services. The
 * audio service plays the playlist, and the cache service downloads files and tracks the state of
 * each one. The playlist either comes from the playlist manager service, which loads a JSON file
 * or expands resource arrays and replies by local broadcast, or is built straight from resource
 * arrays in onCreate. onStart binds both services and registers four local receivers, and onStop
 * saves state, unbinds and unregisters them. Fields that point at a service are therefore only
 * meaningful between those two calls. The connection callbacks hand the playlist to the audio
 * service, start a CacheStatusTask that checks cache records against the files, and run any
 * pending autoplay. The menu handlers turn user choices into service intents, ringtone requests
 * behind permission prompts, or a track-info dialog filled by background tasks.
 */
package cloud.eltalio.kanikaracakuranmp3;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

/**
 * Acts as the adapter's click, item-click and item-menu listener; updateAdapter passes this
 * instance for those roles when it creates the AudioListAdapter.
 */
public class Podcast18871 extends AndromoActivity
    implements View.OnClickListener,
    AudioListAdapter.OnItemClickListener, AudioListAdapter.OnCreateItemMenuListener {
    /**
     * -1 means not chosen yet; onCreate replaces it with ParentNames.getDefaultIndex, and the
     * share actions use the name at this index as fallback text.
     */
    int parentIndex = -1;
    /**
     * Static, so one value is shared by every instance of this screen; onCreateItemMenu offers the
     * download and download-and-play items only while it is true.
     */
    private static boolean downloadEnabled;

    /**
     * One checker for all instances; isParentReachable asks it about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private TextView trackTitleView;

    private LocalBroadcastManager localBroadcastManager;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Inflated once in onCreateDialog for dialog 2 and kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the description inside the track-info dialog; saved only while the dialog
     * is showing, so after a restore without it onCreate reads the default 0.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track-info dialog is on screen; both dialog buttons and cancel clear it, and
     * the saved value lets onCreate know a dialog was up.
     */
    boolean showingTrackInfo;
    /**
     * Item whose information is being fetched while progress dialog 3 is up; a non-null value at
     * save time tells onCreate that a lookup was under way.
     */
    AudioItem pendingItem;
    /**
     * The lookup started by onPrepareDialog for dialog 3; cancelled by the progress dialog's
     * cancel listener and by onDestroy, and cleared by showTrackInfoDialog.
     */
    TrackInfoTask pendingTask;
    /**
     * Response text of the last lookup that failed or reported the stream offline, or null after a
     * success; saved and restored with the instance state.
     */
    volatile String lastFailedHtml;

    /**
     * Set to false in onCreate and cleared again whenever an autoplay is consumed, in
     * onServiceConnected and updateAdapter.
     */
    private boolean autoPlayFirstPending;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; it is consumed
     * once, either when the audio service connects or when updateAdapter runs with the service
     * present.
     */
    private int autoPlayTrack = -1;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfiguration;
    /**
     * Records that the refresh spinner was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts the spinner once the item is there.
     */
    private boolean refreshProgressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists and saved across restarts.
     */
    private boolean needRefreshAction;
    /**
     * Whether the playlist is loaded and saved through the playlist manager; onRestart and onStop
     * only touch the manager when it is true.
     */
    private boolean playlistExpandable;

    /**
     * The refresh item from the options menu, or null when the menu has none; the spinner methods
     * expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * Sound-type code (1 ringtone, 2 notification, 3 alarm) waiting on a permission step, or -1;
     * each outcome of the permission flow puts it back to -1.
     */
    private int permissionRequestCode = -1;
    /**
     * Track index paired with permissionRequestCode, -1 when no request is waiting.
     */
    private int pendingTrackIndex = -1;

    /**
     * The screen's playlist; when the audio service already holds an equal playlist, this field is
     * switched to the service's own instance so both share the current index and player state.
     */
    private Playlist playlist;
    /**
     * Set when onStart has started and bound the cache service, so a later onStart does not bind
     * twice before the connection arrives; onStop clears it.
     */
    private boolean cacheStartRequested;
    private AudioCacheService cacheService;
    private AudioCacheApi cacheSource;
    private AudioService audioService;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayMode playerMode = PlayMode.STREAM;

    /**
     * Looked up lazily or left null; onStop clears it, and progress updates are skipped while it
     * is null.
     */
    private SeekBar seekBar;
    /**
     * One toast is reused by setRepeatMode, so quick repeated taps replace the message instead of
     * queuing new toasts.
     */
    private Toast toast = null;
    private TextView currentTimeView;

    private int flagMaskPrimary = -536870913;
    private int flagMaskSecondary = -536870913;
    /**
     * True only between onServiceConnected and a disconnect or onStop.
     */
    private boolean audioServiceBound = false;
    /**
     * True from the bindService call until onStop, so that onStart does not bind again while a
     * connection is still pending.
     */
    private boolean audioServiceBindRequested = false;
    private boolean cacheBound;

    private int toolbarColor;

    /**
     * Together with the three flags below, these gate the ringtone, notification, alarm and share
     * entries in the item context menu and its handler.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = false;
    /**
     * Decides whether the share item is shown in the toolbar or removed from the options menu.
     */
    private boolean shareActionEnabled = false;

    /**
     * The visibility that the next blinkTimer tick will apply to the time view.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, read at the end of onCreate, or -1 if no display was
     * returned.
     */
    private int displayRotation = -1;

    /**
     * The most recent cache scan; onStop cancels it, and each new scan overwrites this reference.
     */
    private CacheStatusTask cacheStatusTask;
    /**
     * Last text given to setTrackTitle; it is saved with the instance state and written back to
     * the title view in onCreate.
     */
    private String statusText;

    /**
     * Each tick applies blinkVisible to the time view and then flips it, so successive ticks
     * alternate between visible and invisible; nothing changes while the view is null.
     */
    private RepeatingTask blinkTimer = new RepeatingTask(new Runnable() {
        @Override
        public void run() {

            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service's position to the seek bar and the time label, then posts itself again
     * after one second only while the service is playing, so it stops on its own after a pause or
     * stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {

                return;
            }
            if (seekBar != null) {
                int seekPosition = audioService.getPosition();
                // A position of -1 means the service has none: the bar gets -1 as its progress and
                // the label shows "0:00" instead of a formatted time.
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);

                    // The time view is looked up on first use and cached in the field.
                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(FormatUtils.formatTime(seekPosition));
                    }
                } else {
                    seekBar.setProgress(seekPosition);

                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Bridges the binding made in onStart and startPlaybackAt to this screen: it stores the
     * service, reconciles playlists and runs any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; the null check below covers a
            // reference that yields no service.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService) binder.serviceRef.get();
            audioServiceBound = true;
            // Three cases follow. If the service has no playlist or an empty one, it gets this
            // screen's playlist. If it holds the same playlist, this screen adopts the service's
            // instance and points the adapter at it. If it holds a different playlist, the service
            // is left untouched.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUpdatesEnabled(true);
                } else if (playlist.isSame(currentPlaylist)) {
                    playlist = currentPlaylist;
                    audioService.playerType = 2;
                    audioService.setUpdatesEnabled(true);

                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }
                // A fresh scan now that the service is known, so rows can show the current item's
                // playing or paused state.
                cacheStatusTask = new CacheStatusTask();
                cacheStatusTask.execute();
                // An explicit track index wins over play-first, and both are cleared so the
                // autoplay runs only once.
                if (autoPlayTrack >= 0) {
                    startPlaybackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirstPending = false;
                } else if (autoPlayFirstPending) {
                    startPlaybackAt(0);
                    autoPlayFirstPending = false;
                }
            }
            // Menu contents depend on the service, for example the go-to-current-track check, so
            // the menu is rebuilt.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; the audioService field keeps the old object until
            // onDestroy.
            audioServiceBound = false;
        }
    };

    /**
     * Connects the cache service, selects the cache files and gives the adapter access to download
     * states.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // Makes the shared cache file current and merges this screen's own cache file into it;
            // onStart repeats the same two calls on later starts while the service is still bound.
            cacheService.setCurrentCache("audio_cache.dat");
            cacheService.mergeCacheFile("Podcast18871_cache.dat");
            // Update broadcasts are re-enabled only when the service is playing this screen's
            // playlist.
            if (audioService != null && playlist != null) {
                if (playlist.isSame(audioService.getPlaylist())) {
                    audioService.setUpdatesEnabled(true);
                }
            }

            // The adapter reads download states from the cache, so it has to receive the service
            // here and lose it on disconnect and in onStop.
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(cacheService);
            }

            // Runs a scan now that cache records are reachable.
            cacheStatusTask = new CacheStatusTask();
            cacheStatusTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The adapter drops the cache so rows stop reading from a service that has gone.
            cacheBound = false;
            cacheSource = null;
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(null);
            }
        }
    };

    /**
     * Wraps the play intent for the audio service. With flags 0, an existing PendingIntent that
     * has the same request code and an equal intent is returned with its old extras, which is why
     * callers pass a fresh IdGenerator value for each track.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist thePlaylist, int trackIndex, String title, int requestCode) {

        Intent intent = buildPlayIntent(context, thePlaylist, trackIndex, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds the play request for the audio service: track index, player type 2 (the same value
     * this screen writes to audioService.playerType), playlist id when there is a playlist, the
     * manager's package prefix, and the title only when it is non-empty.
     */
    private static Intent buildPlayIntent(Context context, Playlist thePlaylist, int trackIndex, String title) {

        Intent intent = new Intent("cloud.eltalio.kanikaracakuranmp3.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("cloud.eltalio.kanikaracakuranmp3.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("cloud.eltalio.kanikaracakuranmp3.extra.PLAYER_TYPE", 2);
        if (thePlaylist != null) {
            intent.putExtra("cloud.eltalio.kanikaracakuranmp3.extra.PLAYLIST_ID", thePlaylist.id);
        }
        intent.putExtra("cloud.eltalio.kanikaracakuranmp3.extra.PLAYLIST_MANAGER_PREFIX", Podcast18871_PlaylistManager.getPackagePrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("cloud.eltalio.kanikaracakuranmp3.extra.TITLE", title);
        }
        // A pending intent for the playlist manager's load of the JSON file travels with the play
        // request under the PLAYLIST_LOAD_INTENT extra, with its own generated request code.
        Intent loadIntent = Podcast18871_PlaylistManager.createLoadIntent(context, "Podcast18871_playlist.json");
        PendingIntent loadPendingIntent = PendingIntent.getService(context, IdGenerator.next(), loadIntent, 0);
        intent.putExtra("cloud.eltalio.kanikaracakuranmp3.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return intent;

    }

    /**
     * Builds "title (album, artist, date) uri" from whichever parts are present and puts the
     * result into the listening_to string. For example, title "Ep 1", album "Show", artist "Host"
     * and no date give "Ep 1 (Show, Host) " followed by the uri. Without a title only the uri is
     * used, and with neither the template gets an empty string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            text = audioItem.title;
            if (text != null && text.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.author;
                String date = audioItem.pubDate;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasDate = (date != null && date.length() > 0);

                if (hasAlbum || hasArtist || hasDate) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasDate) {
                            // The date string is parsed by DateParser and shown as an abbreviated
                            // date in the device's format; the same formatting is used in all
                            // three branches.
                            Date aDate = DateParser.parse(date);
                            text += ", " + DateUtils.formatDateTime(this, aDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasDate) {
                            Date aDate = DateParser.parse(date);
                            text += ", " + DateUtils.formatDateTime(this, aDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasDate) {
                        Date aDate = DateParser.parse(date);
                        text += DateUtils.formatDateTime(this, aDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    text += ")";
                }
                // Separates the title and the bracketed details from the uri with one space.
                if (text.length() > 0) {
                    text += " ";
                }
                text += audioItem.uri;
            } else {
                text = audioItem.uri;
                if (text == null || text.length() <= 0) {
                    text = "";
                } else {
                    text = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Opens the episode screen for the tapped row; a negative index is ignored.
     */
    @Override
    public void onItemClick(final int trackIndex) {

        if(trackIndex < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast18871_Episode.class);
        // CLEAR_TOP brings back an episode screen already in the task and finishes the activities
        // above it, instead of stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);
        // The playlist is stored as the manager's current playlist before launch; the intent
        // itself carries only the track index.
        Podcast18871_PlaylistManager.setCurrentPlaylist(playlist);
        // The start goes through AdLoader, which may show an interstitial before launching the
        // intent.
        AdLoader.launchWithInterstitial(this, new IntentLauncher(this, intent));

    }

    /**
     * Builds the long-press menu for one row. The group id encodes the action, which
     * onContextItemSelected dispatches on: 4 share, 11 download and play, 12 download, 13 cancel,
     * 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete. The item id is the row
     * position.
     */
    @Override
    public void onCreateItemMenu(ContextMenu menu, int position) {

        // Without a playlist or with an out-of-range position the menu gets no header and no
        // items, not even share.
        if (playlist == null || !playlist.isValidIndex(position)) {

            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            // Falls back to a generic header when the row has no item.
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Every item except share needs the cache service, because its state decides what is
        // offered.
        if(cacheService != null) {
            // Starts true and is cleared below unless the service holds this playlist and this row
            // is its current index.
            boolean isPlayingThisItem = true;
            // This branch covers remote items that are not local and not yet ready in the cache;
            // the else branch covers local or cached items.
            if (item != null && item.isRemote() && !item.isLocal() && !cacheService.isReady(item.uri)) {
                if(downloadEnabled) {
                    String uri = item.uri;
                    CacheItem.CacheState cacheState;
                    boolean canDownload = false;
                    if (cacheService != null) {
                        cacheState = cacheService.getStatus(uri);
                        // Downloading is offered unless the item is already queued, downloading,
                        // downloaded or playing.
                        if (cacheState != CacheItem.CacheState.QUEUED
                            && cacheState != CacheItem.CacheState.DOWNLOADING
                            && cacheState != CacheItem.CacheState.DOWNLOADED
                            && cacheState != CacheItem.CacheState.PLAYING) {
                            canDownload = true;
                        }
                    }
                    if (canDownload) {
                        // An item that is being streamed can still be downloaded, but not offered
                        // as download-and-play.
                        if (cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                }

                String uri = item.uri;
                boolean downloading = cacheService != null && cacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING;
                if (downloading) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }

                uri = item.uri;
                boolean canStream = false;
                if (cacheService != null) {
                    CacheItem.CacheState cacheState = cacheService.getStatus(uri);
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    if (cacheState != CacheItem.CacheState.STREAMING
                            && cacheState != CacheItem.CacheState.DOWNLOADING
                            && cacheState != CacheItem.CacheState.DOWNLOADED
                            && cacheState != CacheItem.CacheState.PLAYING) {
                        canStream = true;
                    }
                }
                if (canStream) {
                    menu.add(14, position, 0, R.string.audio_context_menu_stream);
                }
                boolean isPlayingThisPlaylist = audioService != null && playlist.isSame(audioService.getPlaylist());
                if (!isPlayingThisPlaylist || !playlist.isCurrent(position)) {
                    isPlayingThisItem = false;
                }
                // Pause needs active playback, while stop and rewind also apply to a paused item;
                // rewind additionally needs a position above 0.
                if (isPlayingThisItem && audioService.isPlaying()) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                }
                if (isPlayingThisItem && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (cacheService.getProgress(item.uri) > 0) {
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                boolean isPlayingThisPlaylist = audioService != null && playlist.isSame(audioService.getPlaylist());
                if (!isPlayingThisPlaylist || !playlist.isCurrent(position)) {
                    isPlayingThisItem = false;
                }
                // In this branch the state comes from the playlist's playerState, which
                // applyPlaylistState copies from the service.
                AudioService.PlayerState playerState = playlist.playerState;
                // Play is offered unless this row is the one currently playing.
                if (!isPlayingThisItem || playerState != AudioService.PlayerState.Playing) {
                    menu.add(15, position, 0, R.string.audio_context_menu_play);
                }
                if (isPlayingThisItem) {
                    if (playerState == AudioService.PlayerState.Playing || playerState == AudioService.PlayerState.Preparing) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop is offered in every state except Stopped, so it also covers paused and
                    // preparing items.
                    if (playerState != AudioService.PlayerState.Stopped) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (cacheService.getProgress(item.uri) > 0) {
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
                // Delete needs a cached file that is ready; a purely local item that was never
                // cached does not get it.
                if (item != null && cacheService.isReady(item.uri)) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }
        // Share is the one item added without the cache service.
        if (canShare) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Uses the localized screen title as the analytics title.
     */
    @Override
    protected String getActivityTitleForAnalytics() {

        return getString(R.string.Podcast18871_activity_title);
    }
    /**
     * Lower-cases the type name and appends "_event", which gives "podcast_event".
     */
    private static String getAnalyticsEventName() {

        return "Podcast".toLowerCase() + "_event";
    }
    @Override
    protected String getActivityTypeForAnalytics() {

        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {

        return false;
    }

    /**
     * Parent class names come from the activity_000_classes resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {

        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {

        return false;
    }

    @Override
    protected boolean isParentReachable() {

        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {

        return true;
    }

    /**
     * From API 23 on, changing a system sound needs the user's grant checked by
     * Settings.System.canWrite; older releases need no grant, so true is returned.
     */
    private boolean canWriteSettings() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * PHONE_TYPE_NONE means the device has no voice radio; when no TelephonyManager is returned
     * the device is treated as having one, so ringtones are not refused.
     */
    private boolean hasPhoneRadio() {

        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {

            return (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return true;
    }

    private static boolean isExternalStorageMounted() {

        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True only when the service and the playlist both exist and the service holds the same
     * playlist by isSame.
     */
    private boolean isPlayingThisPlaylist() {

        return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
    }

    /**
     * Asks the playlist manager to load the JSON file if it is older than maxAgeMilliSecs. The
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED and is handled by
     * PlaylistManagerReceiver; a max age of 0 reloads right away.
     */
    private void loadPlaylistIfStale(long maxAgeMilliSecs) {

        Intent intent = new Intent("cloud.eltalio.kanikaracakuranmp3.Podcast18871.PlaylistManager.action.LOAD", null, this, Podcast18871_PlaylistManager.class);
        intent.putExtra("cloud.eltalio.kanikaracakuranmp3.PlaylistManager.extra.FILENAME", "Podcast18871_playlist.json");
        intent.putExtra("cloud.eltalio.kanikaracakuranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);

        startService(intent);
    }

    /**
     * The intent carries only the file name, so the playlist to save is handed over as the
     * manager's current playlist first.
     */
    private void savePlaylistState() {

        Intent intent = new Intent("cloud.eltalio.kanikaracakuranmp3.Podcast18871.PlaylistManager.action.SAVE", null, this, Podcast18871_PlaylistManager.class);
        intent.putExtra("cloud.eltalio.kanikaracakuranmp3.PlaylistManager.extra.FILENAME", "Podcast18871_playlist.json");
        Podcast18871_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Request code 50 comes back from the write-settings page that requestWriteSettingsPermission
     * opens.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {

            case 50: {

                // If the user granted the setting and a request is waiting, the flow continues
                // with the storage-permission step; otherwise the waiting request is dropped.
                // super is called in every case.
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                        setTrackAsSoundAfterPermission(permissionRequestCode, pendingTrackIndex);
                    }
                    break;
                } else {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Handles the transport buttons and the shuffle and repeat indicators; a null view is ignored.
     */
    @Override
    public void onClick(View v) {

        if (v != null) {

            int id = v.getId();
            // Play hands this playlist to the service and plays its current index, or index 0
            // without a playlist; nothing happens while the service is not bound.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("cloud.eltalio.kanikaracakuranmp3.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("cloud.eltalio.kanikaracakuranmp3.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                } else {
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                } else {
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                } else {
                    return;
                }
            } else if (id == R.id.prev) {

                // When the service plays this playlist, prev and next go to the service. Otherwise
                // only the playlist's own current index moves and the rows are redrawn, with a
                // toast when there is no playlist.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {

                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.next) {

                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {

                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.indicator_shuffle) {

                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {

                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {

                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // A missing playlist or repeat mode counts as OFF, so the first tap selects
                // one-track repeat.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Tapping cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast for each new mode.
                switch(repeatMode) {

                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Runs the action chosen in the item menu: the group id picks the action and the item id is
     * the row position set by onCreateItemMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        // An item id of -1 carries no position, so it goes straight to the base class.
        if (itemId == -1) {

            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {

            // Groups 1 to 3 set the track as ringtone, notification or alarm sound. The
            // write-settings grant is checked first and, if missing, asked for;
            // setTrackAsSoundAfterPermission then handles the storage permission.
            case 1: {
                if(canSetRingtone) {
                    if (canWriteSettings()) {
                        setTrackAsSoundAfterPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            }
            case 2: {
                if(canSetNotification) {
                    if (canWriteSettings()) {
                        setTrackAsSoundAfterPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            }
            case 3: {
                if(canSetAlarm) {
                    if (canWriteSettings()) {
                        setTrackAsSoundAfterPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            }
            // Share builds the text from the row's item; the fallback uses the parent screen's
            // name.
            case 4: {
                if(canShare) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ParentNames.getName(this, parentIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            // Stores the item and shows progress dialog 3; onPrepareDialog then starts the lookup
            // for pendingItem.
            case 6: {
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if(audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            // Download-and-play is refused for live streams. The pending intent with a fresh
            // request code is what the cache service fires to start playback once the file is in.
            case 11: {

                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        Intent intent;
                        int requestCode = IdGenerator.next();
                        PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, itemId, audioItem.title, requestCode);
                        if(pendingIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a DOWNLOAD intent that starts the service.
                            if (cacheService != null) {
                                cacheService.startDownloadWithIntent(audioItem.uri, false, true, pendingIntent);
                            } else {
                                intent = new Intent("cloud.eltalio.kanikaracakuranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("cloud.eltalio.kanikaracakuranmp3.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("cloud.eltalio.kanikaracakuranmp3.extra.AUTOPLAY", true);
                                intent.putExtra("cloud.eltalio.kanikaracakuranmp3.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {

                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    // Download only: the same checks as above, with autoplay off and no pending
                    // intent.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        Intent intent;
                        if (cacheService != null) {
                            cacheService.startDownload(audioItem.uri, false);
                        } else {
                            intent = new Intent("cloud.eltalio.kanikaracakuranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("cloud.eltalio.kanikaracakuranmp3.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("cloud.eltalio.kanikaracakuranmp3.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case 13: {

                // Cancelling needs a bound cache service; without one nothing is sent.
                if(playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if(audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Stream and play both go through startPlaybackAt, which resumes at the position
            // stored in the cache.
            case 14:
            case 15: {
                startPlaybackAt(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Rewind on the service's current item seeks to 0 and resets the stored position. On
            // any other row only the stored position is reset, which needs the cache service. Rows
            // are redrawn only when one of these ran.
            case 18: {
                boolean handled = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                        audioService.playerType = 2;
                        audioService.setUpdatesEnabled(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        handled = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(itemId), 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Pause and stop apply only to the row that is the service's current item of this
            // playlist; any other row does nothing.
            case 16: {
                if (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                    audioService.playerType = 2;
                    audioService.setUpdatesEnabled(true);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                    audioService.playerType = 2;
                    audioService.setUpdatesEnabled(true);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // Delete works directly on a bound cache service, or otherwise through a DELETE intent
            // that starts it.
            case 19: {

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if(audioItem != null) {
                        if(cacheService != null) {
                            cacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent intent = new Intent("cloud.eltalio.kanikaracakuranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("cloud.eltalio.kanikaracakuranmp3.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Groups not listed, including 5, go to the base class.
            default:
                return super.onContextItemSelected(item);
        }
        // Every listed group reports the item as handled, even when its checks stopped the action.
        return true;
    }

    /**
     * Sets up the list, restores saved dialog and refresh state, reads the autoplay request, then
     * either asks the playlist manager for the playlist or builds it from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast18871_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip re-measuring itself when adapter contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The field starts at -1, so the default parent index is taken on each creation.
        if (parentIndex == -1) {
            parentIndex = ParentNames.getDefaultIndex(this);
        }
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            // The field keeps the saved flag, while trackInfoPending also turns true when a lookup
            // was in progress, so that case forces an immediate playlist reload (max age 0) below.
            this.showingTrackInfo = trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The keys match the ones written in onSaveInstanceState.
            lastFailedHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The last status text is shown again in the track title view.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These three flags decide the refresh item and spinner in onCreateOptionsMenu.
            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent has no "AutoPlayTrack" extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayFirstPending = false;

        // While the manager is loading or expanding, the playlist will arrive by broadcast;
        // otherwise this screen decides where the playlist comes from.
        if (!Podcast18871_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            // An expandable playlist is loaded through the manager if its file is older than a
            // day, or at once when a track-info lookup was in progress.
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylistIfStale(trackInfoPending ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // A playlist that is not expandable is built here from four parallel resource
                // arrays: file names, titles, descriptions and type names.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Podcast18871/podcast_playlist_0";
                expander.state = Playlist.PlaylistExpander.ExpandState.EXPANDING;

                Resources res = getResources();
                String filenames[] = res.getStringArray(R.array.Podcast18871_track_files);
                String titles[] = res.getStringArray(R.array.Podcast18871_track_titles);
                String descriptions[] = res.getStringArray(R.array.Podcast18871_track_descriptions);
                String typeNames[] = res.getStringArray(R.array.Podcast18871_track_types);
                expander.items = null;
                expander.state = Playlist.PlaylistExpander.ExpandState.EXPANDING;
                // A cancelled expansion leaves the timestamp and state untouched
                expand: {
                    // Items are built only when all four arrays exist and have the same length.
                    // For example, 3 file names with 2 titles leave items null while the state
                    // still becomes DONE.
                    if (filenames != null && titles != null && descriptions != null && typeNames != null
                        && filenames.length == titles.length && filenames.length == descriptions.length
                        && filenames.length == typeNames.length) {
                    expander.items = new ArrayList<>(filenames.length);
                        for (int i = 0; i < filenames.length; i++) {
                            if (expander.state == Playlist.PlaylistExpander.ExpandState.CANCELLED) {
                                break expand;
                            }
                            String trackName = filenames[i];
                            // Enum valueOf throws IllegalArgumentException when a type name
                            // matches no AudioItem.Type constant.
                            AudioItem.Type trackType = AudioItem.Type.valueOf(typeNames[i]);

                            AudioItem.Builder builder = new AudioItem.Builder();
                            builder.uri = trackName;
                            builder.title = titles[i];
                            builder.description = descriptions[i];
                            builder.type = trackType;
                            AudioItem track = builder.build();
                            expander.items.add(track);
                        }
                    }
                    expander.timestamp = System.currentTimeMillis();
                    expander.state = Playlist.PlaylistExpander.ExpandState.DONE;
                }
                // Built playlists are in manual order with repeat off; the shuffle mode comes from
                // getShuffleMode.
                expander.orderType = Playlist.OrderType.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.activityClassName = "cloud.eltalio.kanikaracakuranmp3.Podcast18871_Episode";
                // updateAdapter then shows the playlist and, if the service is already bound, may
                // start autoplay.
                playlist = expander.build();
                updateAdapter();
            }
        } else {
            // With the manager busy, a fresh start works out the refresh action; after a restore
            // the saved flags stay in force.
            if (savedInstanceState == null) {
                needRefreshAction = Playlist.isExpandable(this);
                playlistExpandable = needRefreshAction;
            }
            // The spinner is started now, or marked pending until the menu item exists.
            if (Podcast18871_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad is placed in the contentAdLayout container.
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Remembered for later use; it stays -1 when no display is returned.
            displayRotation = display.getRotation();
        }
    }

    /**
     * Creates the managed dialogs: 2 is the track-info dialog and 3 the progress dialog of a
     * lookup. Each is created once and filled or started in onPrepareDialog every time it is
     * shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2: {
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Clearing the flag keeps the dialog from being shown again after a
                            // restore.
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(
                    new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {

                            showingTrackInfo = false;
                        }
                    }).create();
                break;
            }
            case 3: {
                ProgressDialog progressDlg = new ProgressDialog(this);
                dialog = progressDlg;
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        // Cancelling stops the lookup and removes the dialog, so the next
                        // showDialog(3) creates a new one and runs onPrepareDialog again.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * The share item is pinned to the toolbar with its icon when enabled, or removed. The refresh
     * item is kept only when needRefreshAction is set, and a spinner requested earlier starts now
     * that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through the base class's three-argument menu setup.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();

        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running lookup and drops the references to the item and the service before the
     * base class tears down.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu; anything not handled here goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;


        switch(item.getItemId()) {
            case R.id.goto_current_track: {
                // Going to the current track needs the service playing this playlist with a
                // current index; otherwise a toast says there is none.
                if (playlist == null || audioService == null) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                    break;
                }
                boolean isPlayingThisPlaylist = playlist.isSame(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if (!isPlayingThisPlaylist || currentIndex == -1) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                    break;
                }

                Intent intent = new Intent(this, Podcast18871_Episode.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("TRACK_INDEX", currentIndex);
                Podcast18871_PlaylistManager.setCurrentPlaylist(playlist);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {

                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.shuffle_mode_off: {

                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.repeat_mode_off: {

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            // While the service is active, share text is the now-playing text, unless it is the
            // no_track placeholder, followed by the current item's uri. Otherwise it is built from
            // the playlist's current item, falling back to the parent screen's name.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.isActive()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ParentNames.getName(this, parentIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);

                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before the playlist is rebuilt, so updateAdapter
                // can bring the list back to it.
                saveScrollPosition();
                expandPlaylistFromResources();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }
            // Stop is reported as handled even when no service is bound.
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }

            case R.id.preferences: {

                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            }
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onPause() {

        super.onPause();

        // The list position, player state and current track are saved whenever the screen leaves
        // the foreground.
        saveScrollPosition();
        retainingConfiguration = false;
    }

    /**
     * Fills a managed dialog each time it is shown. Dialog 2 gets the track-info fields and dialog
     * 3 starts the lookup that later fills them.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled unless the info is marked as showing and the view was inflated.
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // An empty or missing title falls back to track_has_no_title.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title.setText(trackInfoTitle);
                    } else {
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider line and text are shown together when its value
                // is non-empty, and hidden together otherwise. The same pattern repeats for album,
                // year, stream details and description.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so that it runs after the description text has
                            // been laid out; before layout there is nothing to scroll.
                            scrollView.post(new Runnable() {

                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the lookup for pendingItem: live streams use StreamInfoTask, items
            // in the app's assets use AssetTrackInfoTask, and other items use RemoteTrackInfoTask.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // When the uri equals the stored response text, no request is sent and the
                    // dialog is shown with empty stream info.
                    if (isDifferentFromLastFailed(item.uri)) {
                        TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener() {

                            @Override
                            public void onResult(String uri, int responseCode, String responseText, StreamInfo streamInfo) {
                                // A 200 reply with stream info shows the details; a non-zero
                                // status clears the stored failure, while status 0 stores the
                                // response text. Any other reply stores the text and shows the
                                // dialog without stream details.
                                if (responseCode == HttpURLConnection.HTTP_OK && streamInfo != null) {
                                    if (streamInfo.status != 0) {
                                        lastFailedHtml = null;
                                    } else {
                                        lastFailedHtml = responseText;
                                    }
                                    showTrackInfoDialog(item, streamInfo);
                                } else {
                                    lastFailedHtml = responseText;
                                    showTrackInfoDialog(item, null);
                                }
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(streamListener);
                        pendingTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfoDialog(item, StreamInfo.empty());
                    }
                } else {
                    TrackInfoTask.Listener trackListener = new TrackInfoTask.Listener() {

                        @Override
                        public void onResult(String uri, int responseCode, String responseText, StreamInfo streamInfo) {
                            // For ordinary tracks only the response code decides whether the text
                            // is stored; the dialog is shown either way.
                            if (responseCode == HttpURLConnection.HTTP_OK) {
                                lastFailedHtml = null;
                            } else {
                                lastFailedHtml = responseText;
                            }
                            showTrackInfoDialog(item, streamInfo);
                        }
                    };

                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(trackListener);
                        pendingTask = task;
                        try {
                            String uri = item.uri;
                            String folderName;
                            // Asset paths are relative to the playlist's folder when it has one,
                            // so folder "music" and uri "a.mp3" open "music/a.mp3".
                            folderName = playlist.folder;
                            if (folderName != null && !"".equals(folderName)) {
                                uri = folderName + "/" + uri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            task.execute(afd);
                        } catch (IOException ioexception) {
                            // When the asset cannot be opened, the lookup is dropped and the
                            // progress dialog removed; removal is posted so that it runs after
                            // this prepare call returns.
                            ioexception.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(trackListener);
                        pendingTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // With no pending item there is nothing to look up, so the progress dialog is
                // removed on the next loop pass.
                if (handler != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Clears the lookup at once, then on the main thread removes the progress dialog, fills the
     * track-info fields and shows dialog 2.
     */
    private void showTrackInfoDialog(final AudioItem item, final StreamInfo info) {

        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(3);
                    // With null or empty info, only the item title is shown and the stream section
                    // is left empty.
                    if (info == null || info == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String nl = System.getProperty("line.separator");
                        String text;
                        // With a now-playing text the title becomes the item title, a blank line
                        // and that text; the stream section lists status, current and limit
                        // listeners, peak, maximum and bitrate, one per line.
                        if (info.getNowPlaying().length() > 0) {
                            text = item.title + nl + nl + info.getNowPlaying();
                        } else {
                            text = item.title;
                        }
                        trackInfoTitle = text;
                        text = getString(info.status != 0 ?
                            R.string.metadata_status_online : R.string.metadata_status_offline) + nl;
                        text += getString(R.string.metadata_current_listeners, info.currentListeners, info.listenerLimit) + nl;
                        text += getString(R.string.metadata_peak_listeners, info.peakListeners) + nl;
                        text += getString(R.string.metadata_max_listeners, info.maxListeners) + nl;
                        text += getString(R.string.metadata_bitrate, info.bitrate);
                        trackInfoShoutcast = text;
                    }
                    // Artist, album and year are emptied here, so those sections are hidden; the
                    // description comes from the item and the scroll starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    private void showPermissionDialog(String msg, DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons report to the same listener, which tells them apart by the which argument;
        // a back-press goes to the cancel listener instead.
        new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * True when the argument is non-null and differs from lastFailedHtml. With lastFailedHtml
     * null, any non-null argument gives true; a null argument gives false.
     */
    private boolean isDifferentFromLastFailed(String html) {
        boolean result;

        result = false;
        if (html != null && !html.equals(lastFailedHtml)) {
            result = true;
        }
        return result;
    }

    // Carries the service's current track and player state over to the new playlist
    private void applyPlaylistState(Playlist newPlaylist) {

        // The screen's playlist counts as unchanged when it is the service's instance or when all
        // ten listed fields match by Objects.equals. In that case only the player state is copied.
        // A changed playlist that the service does not see as the same returns early, leaving the
        // service alone. Otherwise the current index is carried over, and the new playlist is
        // handed to the service in every case that does not return early.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                Playlist current = playlist;
                boolean unchanged = true;
                if (current != servicePlaylist) {
                    if (current != null) {
                        if (!Objects.equals(servicePlaylist.source, current.source)
                                || !Objects.equals(servicePlaylist.id, current.id)
                                || !Objects.equals(servicePlaylist.category, current.category)
                                || !Objects.equals(servicePlaylist.folder, current.folder)
                                || !Objects.equals(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !Objects.equals(servicePlaylist.createdTime, current.createdTime)
                                || !Objects.equals(servicePlaylist.repeatMode, current.repeatMode)
                                || !Objects.equals(servicePlaylist.extras, current.extras)
                                || !Objects.equals(servicePlaylist.items, current.items)
                                || !Objects.equals(servicePlaylist.name, current.name)) {
                            unchanged = false;
                        }
                    } else {
                        unchanged = false;
                    }
                }
                if (!unchanged) {
                    if (!servicePlaylist.isSame(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only when it points at the service's current
                    // item; otherwise that item is looked up in the new playlist by equals, then
                    // by uri.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = -1;
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's current index
                    // as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service has a playlist, whether or not
                // the playlist changed.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Only expandable playlists are refreshed: an expanded one is expanded again from resources,
     * and a saved one is reloaded if older than a day. The interstitial state is reset first.
     */
    @Override
    protected void onRestart() {

        super.onRestart();

        if (playlistExpandable) {
            AdLoader.resetInterstitial();

            PlaylistStatus status = Podcast18871_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylistFromResources();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Marks that the screen is being kept across a configuration change; onPause clears the
        // mark.
        retainingConfiguration = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves dialog, lookup and refresh state under the keys that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        AudioItem item = pendingItem;
        // A pending lookup item is saved so onCreate knows a lookup was under way.
        if (item != null) {
            outState.putParcelable("GettingTrackInfo", item);
        }
        outState.putString("LastBad7Html", lastFailedHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // key is not written and onCreate reads 0.
        if (this.showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service, starts and binds the cache service, and registers the four local
     * receivers; each step is guarded so that repeated starts do not duplicate it.
     */
    @Override
    public void onStart() {

        super.onStart();
        playerMode = PodcastPreferences.getPlayMode(this);

        // The audio service is bound with auto-create but not started here, so this binding alone
        // keeps it alive only while bound; startPlaybackAt starts it when playing.
        if (!audioServiceBound && !audioServiceBindRequested) {
            audioServiceBindRequested = true;
            Intent intent = new Intent("cloud.eltalio.kanikaracakuranmp3.audio.action.START", null, this, AudioService.class);
            intent.putExtra("cloud.eltalio.kanikaracakuranmp3.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheStartRequested) {
            cacheStartRequested = true;
            Intent intent = new Intent("cloud.eltalio.kanikaracakuranmp3.AudioCache.action.START", null,
                getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds; BIND_IMPORTANT raises its priority while bound.
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            cacheService.setCurrentCache("audio_cache.dat");
            cacheService.mergeCacheFile("Podcast18871_cache.dat");
        }

        // Local broadcasts stay inside the app; each receiver is registered only when its field is
        // null and is unregistered and cleared in onStop.
        if (cacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("cloud.eltalio.kanikaracakuranmp3.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("cloud.eltalio.kanikaracakuranmp3.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("cloud.eltalio.kanikaracakuranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("cloud.eltalio.kanikaracakuranmp3.AudioCache.broadcast.DELETED");
            intentFilter.addAction("cloud.eltalio.kanikaracakuranmp3.AudioCache.broadcast.LOADED");
            intentFilter.addAction("cloud.eltalio.kanikaracakuranmp3.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("cloud.eltalio.kanikaracakuranmp3.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheServiceReceiver, intentFilter);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("cloud.eltalio.kanikaracakuranmp3.broadcast.STATE_CHANGED");
            intentFilter.addAction("cloud.eltalio.kanikaracakuranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("cloud.eltalio.kanikaracakuranmp3.broadcast.POSITION_CHANGED");
            intentFilter.addAction("cloud.eltalio.kanikaracakuranmp3.broadcast.TRACK_CHANGED");
            intentFilter.addAction("cloud.eltalio.kanikaracakuranmp3.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("cloud.eltalio.kanikaracakuranmp3.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("cloud.eltalio.kanikaracakuranmp3.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("cloud.eltalio.kanikaracakuranmp3.Podcast18871.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("cloud.eltalio.kanikaracakuranmp3.Podcast18871.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("cloud.eltalio.kanikaracakuranmp3.Podcast18871.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("cloud.eltalio.kanikaracakuranmp3.Podcast18871.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("cloud.eltalio.kanikaracakuranmp3.Podcast18871.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }
    }

    /**
     * Saves the playlist, cancels the scan, unbinds both services, unregisters the receivers and
     * drops views, in the reverse of what onStart set up.
     */
    @Override
    public void onStop() {

        super.onStop();
        // Saving is skipped while the manager is already saving or expanding.
        if (playlistExpandable && !Podcast18871_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
        }

        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        // Unbinding also covers a bind that was requested but never connected, and both flags are
        // reset so the next onStart binds again.
        if (audioServiceBound || audioServiceBindRequested) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBindRequested = false;
        }

        // The adapter loses the cache before the save request and unbind, so rows stop reading
        // from the service.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache(null);
        }
        // Asks the cache service to save its records; cacheService may already be null here if the
        // connection never arrived.
        AudioCacheService.requestSave(this, cacheService);

        if (cacheBound || cacheStartRequested) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheStartRequested = false;
            cacheService = null;
        }

        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views are looked up again after the next start; the refresh spinner is collapsed and its
        // pending flag cleared.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {

        // The primary colour is kept only when the base class actually set one.
        if (primaryColor != COLOR_NOT_SET) {
            toolbarColor = primaryColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Applies the mode to the service and the playlist and stores its enum name under REPEAT_MODE
     * in the named preferences file. commit writes synchronously. A non-empty message is shown in
     * the shared toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences settings = getSharedPreferences("cloud.eltalio.kanikaracakuranmp3.SoundBoardActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor preferenceEditor = settings.edit();
            if (preferenceEditor != null) {
                preferenceEditor.putString("REPEAT_MODE", repeatMode.name());
                preferenceEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from the storage-permission request; a grant runs the sound change for
        // the waiting track. Every outcome, including unknown codes passed to the base class,
        // clears the waiting request.
        switch(requestCode) {
            case 3: {
                // Permission request codes 1, 2 and 3 map to the ringtone, notification and alarm
                // sound types.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            }
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            }
        }
    }

    /**
     * Second permission step: it records the request, then needs storage write permission. If that
     * is missing it shows a rationale dialog or asks directly, and onRequestPermissionsResult
     * finishes; if it is granted the sound is set at once.
     */
    private void setTrackAsSoundAfterPermission(int requestCode, int trackIndex) {

        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The field is read because the button runs later, after the
                                // request was recorded above.
                                ActivityCompat.requestPermissions(Podcast18871.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // The sound-type code doubles as the permission request code, so the result
                // handler can tell the three types apart.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {

            // Request codes 1, 2 and 3 map to the ringtone, notification and alarm sound types
            switch(requestCode) {
                case 1: {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * First permission step: it records the request, then sends the user to the system page that
     * grants write-settings to this package. The result comes back to onActivityResult under code
     * 50, and declining or cancelling clears the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {

        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE: {

                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:cloud.eltalio.kanikaracakuranmp3"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    default: {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Stores the text as statusText so it survives restarts, then shows it in the title view,
     * which is looked up on first use.
     */
    private void setTrackTitle(String title) {

        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Makes trackIndex the playlist's current index, then sends a play request for it when the
     * adapter has an item there and the service is bound. Without an item or a service only the
     * index changes.
     */
    private void startPlaybackAt(int trackIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUpdatesEnabled(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("cloud.eltalio.kanikaracakuranmp3.extra.TRACK_INDEX", trackIndex);
            if (cacheService != null) {
                // Playback resumes at the position stored in the cache; a negative value leaves
                // the seek extra out, and 0 starts from the beginning.
                int seekTo = cacheService.getProgress(item.uri);
                if (seekTo >= 0) {
                    intent.putExtra("cloud.eltalio.kanikaracakuranmp3.extra.SEEK_TO", seekTo);
                }
            }
            startService(intent);
            // The title view is looked up again on its next use.
            trackTitleView = null;
            // While the service is not yet connected, the play intent is also used to bind, so
            // onServiceConnected fires when it is ready.
            if (!audioServiceBound) {
                audioServiceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index holds an
     * item, and the item is not a live stream. It then sends the item, the playlist folder and the
     * type to SetRingtoneService; each failed check shows its own toast.
     */
    private void setTrackAsSound(int trackIndex, int ringtoneType) {

        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {

                        // The ringtone type is refused on devices without a phone radio;
                        // notification and alarm sounds still go through.
                        if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("cloud.eltalio.kanikaracakuranmp3.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("cloud.eltalio.kanikaracakuranmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("cloud.eltalio.kanikaracakuranmp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sound types are RingtoneManager's ringtone, notification and alarm types; any other value
     * throws.
     */
    private String getSoundTypeLabel(int ringtoneType) {
        switch(ringtoneType) {
            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
    }

    /**
     * Supplies the base activity with the list layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Publishes a playlist shell (name, order and modes, no items) as the manager's current
     * playlist. It then asks the manager to fill it from the four resource arrays and save it to
     * the JSON file. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * arrives.
     */
    private void expandPlaylistFromResources() {

        Intent intent = new Intent("cloud.eltalio.kanikaracakuranmp3.Podcast18871.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast18871_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Podcast18871/podcast_playlist_0";
        expander.orderType = Playlist.OrderType.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.activityClassName = "cloud.eltalio.kanikaracakuranmp3.Podcast18871_Episode";
        Podcast18871_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("cloud.eltalio.kanikaracakuranmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast18871_track_files);
        intent.putExtra("cloud.eltalio.kanikaracakuranmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast18871_track_titles);
        intent.putExtra("cloud.eltalio.kanikaracakuranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast18871_track_descriptions);
        intent.putExtra("cloud.eltalio.kanikaracakuranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast18871_track_types);
        intent.putExtra("cloud.eltalio.kanikaracakuranmp3.PlaylistManager.extra.FILENAME", "Podcast18871_playlist.json");
        intent.putExtra("cloud.eltalio.kanikaracakuranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshProgress();
    }

    /**
     * Without a refresh item the spinner cannot start, so it is marked pending for
     * onCreateOptionsMenu.
     */
    private void startRefreshProgress() {

        boolean started = true;
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
        } else {
            started = false;
        }
        refreshProgressPending = !started;
    }

    private void stopRefreshProgress() {

        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        refreshProgressPending = false;
    }

    /**
     * Creates the adapter on first use or gives the existing one the current playlist and cache.
     * It then restores the scroll position and may run the pending autoplay.
     */
    private void updateAdapter() {

        if (recyclerView == null) {

            return;
        }
        if (recyclerView.getAdapter() == null) {

            recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, cacheService));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCache(cacheService);
                }
            }
        }
        restoreScrollPosition();
        if (playlist == null || audioService == null) {

            return;
        }
        // Autoplay starts only when the service is stopped, or paused on another playlist, so it
        // never interrupts playback; the explicit track request is dropped either way.
        if (autoPlayTrack >= 0) {
            boolean playingThisPlaylist = playlist.isSame(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                startPlaybackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else {
            if (autoPlayFirstPending) {
                boolean playingThisPlaylist = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    startPlaybackAt(0);
                }
            } else {
                return;
            }
        }
        autoPlayFirstPending = false;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row index stored by saveScrollPosition in the activity's own preferences, or
     * to 0 when none was stored.
     */
    private void restoreScrollPosition() {

        int desiredIndex = 0;
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            desiredIndex = settings.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(desiredIndex);
            }
        }
    }

    private void saveScrollPosition() {

        if (layoutManager == null) {

            return;
        }
        // With no fully visible row, position 0 is stored.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION) {
            index = 0;
        }
        // Besides the list position, stores the playlist's player state name and current index;
        // commit writes synchronously.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
             SharedPreferences.Editor preferenceEditor = settings.edit();
            if (preferenceEditor != null) {
                preferenceEditor.putInt("listIndex", index);
                if (playlist != null) {
                    preferenceEditor.putString("playerState", playlist.playerState.name());
                    preferenceEditor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                preferenceEditor.commit();
            }
        }
    }

    /**
     * Reacts to audio service broadcasts only while the service holds this playlist. STATE_CHANGED
     * redraws the rows, POSITION_CHANGED moves the seek bar and time label, and ERROR shows the
     * message as the track title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {

                return;
            }
            if ("cloud.eltalio.kanikaracakuranmp3.broadcast.STATE_CHANGED".equals(action)) {
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                   adapter.notifyDataSetChanged();
               }
            } else if ("cloud.eltalio.kanikaracakuranmp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int seekPosition = intent.getIntExtra("cloud.eltalio.kanikaracakuranmp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(FormatUtils.formatTime(seekPosition));
                    }
                }
            } else if ("cloud.eltalio.kanikaracakuranmp3.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("cloud.eltalio.kanikaracakuranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            } else if ("cloud.eltalio.kanikaracakuranmp3.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("cloud.eltalio.kanikaracakuranmp3.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Reacts to cache service broadcasts. STATUS_CHANGE redraws the rows; DELETED shows a toast
     * when the uri belongs to this playlist; LOADED for either of the two cache files starts a new
     * scan and redraws; ERROR shows a non-empty message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("cloud.eltalio.kanikaracakuranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("cloud.eltalio.kanikaracakuranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) || "cloud.eltalio.kanikaracakuranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("cloud.eltalio.kanikaracakuranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOf(fromUri);
                }
            } else if ("cloud.eltalio.kanikaracakuranmp3.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("cloud.eltalio.kanikaracakuranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null && playlist.indexOf(fromUri) != -1) {
                        Toast.makeText(Podcast18871.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if("cloud.eltalio.kanikaracakuranmp3.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("cloud.eltalio.kanikaracakuranmp3.extra.FILENAME");
                if (filename != null && (filename.equals("audio_cache.dat")
                    || filename.equals("Podcast18871_cache.dat"))) {
                    cacheStatusTask = new CacheStatusTask();
                    cacheStatusTask.execute();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("cloud.eltalio.kanikaracakuranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {

            } else if ("cloud.eltalio.kanikaracakuranmp3.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("cloud.eltalio.kanikaracakuranmp3.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast18871.this, message, Toast.LENGTH_LONG).show();
                }
            }
		}
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("cloud.eltalio.kanikaracakuranmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("cloud.eltalio.kanikaracakuranmp3.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Takes the playlist from the manager when it reports loaded or expanded, falls back to
     * expanding from resources when nothing was loaded, and stops the spinner on expansion errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            boolean startPlaying;

            if ("cloud.eltalio.kanikaracakuranmp3.Podcast18871.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service check compares against the playlist held before the replacement: the
                // service gets the new playlist only when it had none or held the same one.
                startPlaying = false;
                if (audioService != null) {
                     Playlist thePlaylist = audioService.getPlaylist();
                    if (thePlaylist == null || thePlaylist.isSame(playlist)) {
                        startPlaying = true;
                    }
                }
                // A loaded playlist is reset to repeat OFF and takes its shuffle mode from
                // getShuffleMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                   Playlist thePlaylist = Podcast18871_PlaylistManager.getCurrentPlaylist();
                if (thePlaylist != null) {
                    playlist = thePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Service state is carried over before the adapter refreshes, so rows show the
                    // right current track; the loaded result is then saved back to the JSON file.
                    applyPlaylistState(playlist);

                    updateAdapter();
                    savePlaylistState();

                    if (startPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("cloud.eltalio.kanikaracakuranmp3.Podcast18871.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When nothing could be loaded, the playlist is expanded from resources, which
                // leads to PLAYLIST_EXPANDED.
                expandPlaylistFromResources();
            } else if ("cloud.eltalio.kanikaracakuranmp3.Podcast18871.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                startPlaying = false;
                if (audioService != null) {
                   Playlist thePlaylist = audioService.getPlaylist();
                    if (thePlaylist == null || thePlaylist.isSame(playlist)) {
                        startPlaying = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                   // Handled like a load, without a save here, because the expand request asked
                   // the manager to save after expanding.
                   Playlist thePlaylist = Podcast18871_PlaylistManager.getCurrentPlaylist();
                if (thePlaylist != null) {
                    playlist = thePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistState(playlist);

                    updateAdapter();

                    if (startPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }

                // The spinner stops even when the manager returned no playlist.
                stopRefreshProgress();
            } else if ("cloud.eltalio.kanikaracakuranmp3.Podcast18871.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("cloud.eltalio.kanikaracakuranmp3.Podcast18871.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatus = intent.getStringExtra("cloud.eltalio.kanikaracakuranmp3.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                // Enum valueOf throws IllegalArgumentException for a status name that matches no
                // PlaylistStatus constant.
                PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshProgress();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Runs on a background thread and brings the cache records in line with the files on disk and
     * with the player. onPostExecute redraws the rows when something changed and the task was not
     * cancelled.
     */
    final class CacheStatusTask extends AsyncTask<Object, Object, Object> {

        @Override
        protected Object doInBackground(Object[] params) {
            // onStop and onDestroy clear the screen's service fields while this scan may still run,
            // so it works on the services it started with.
            AudioCacheService cacheService = Podcast18871.this.cacheService;
            AudioService audioService = Podcast18871.this.audioService;

            boolean changed = false;

            // The playlist is read from the screen's field, so it must still be set when the scan
            // starts.
            if (playlist == null || cacheService == null) {
                return changed;
            }
            String storageState = Environment.getExternalStorageState();
            // Checking files only needs the storage to be mounted, even read-only; resuming queued
            // downloads also needs StorageUtils.isStorageAvailable.
            boolean cacheableMedia = Environment.MEDIA_MOUNTED.equals(storageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
            boolean allowDownload = StorageUtils.isStorageAvailable();

            if (audioService != null) {
                boolean isPlayingThisPlaylist = false;
                // When another playlist is playing, the empty item stands for no current item in
                // the isSameAs checks below.
                AudioItem currentItem = AudioItem.empty();
                if (playlist.isSame(audioService.getPlaylist())) {
                    isPlayingThisPlaylist = true;
                    currentItem = audioService.getCurrentItem();
                }
                int count = playlist.size();
                // The loop checks isCancelled on every item, so onStop's cancel ends the scan at
                // the next item.
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = playlist.getItem(i);

                    if (item != null) {
                    String uri = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);
                     boolean hasCachedData = cacheService.hasItem(uri);

                        if (hasCachedData) {
                             CacheItem cacheItem = cacheService.getCacheItem(uri);

                            // An available entry whose file is gone is marked unavailable. A
                            // DOWNLOADED entry not yet marked available becomes available when its
                            // file exists, or goes back to NONE; for example, an empty file name
                            // gives NONE.
                            if (cacheItem.available) {

                            boolean isReady = (cacheableMedia && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getFilePath(cacheItem.fileName)).exists());
                                if (!isReady) {
                                    cacheService.setAvailable(uri, false);
                                    changed = true;
                            }   }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isReady = (cacheableMedia && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getFilePath(cacheItem.fileName)).exists());

                                if (isReady) {
                                    cacheService.setAvailable(uri, true);
                                } else {
                                    cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;

                            // Queued items resume downloading when storage allows, except live
                            // streams and non-remote items. Leftover PLAYING or STREAMING marks on
                            // anything but the current item of this playlist become STOPPED.
                            if (allowDownload && cacheState == CacheItem.CacheState.QUEUED) {

                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    cacheService.startDownload(item.uri, false);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {

                                if (!isPlayingThisPlaylist || !isCurrentItem) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                            }   }
                        }

                        // The current item's status is written from the service, STREAMING,
                        // PLAYING or PAUSED, whether or not it had cache data; a stopped item
                        // keeps its status.
                        if (isPlayingThisPlaylist && isCurrentItem) {

                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (audioService.isPaused()) {
                                cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                        }   }
                    }
                }
            } else {
                // Without the audio service only the file checks run; player-related statuses stay
                // as they are.
                int count = playlist.size();
                for (int i = 0; i < count && !isCancelled(); i++) {

                    AudioItem item = playlist.getItem(i);

                    if (item != null) {
                        String uri = item.uri;
                        boolean hasCachedData = cacheService.hasItem(uri);

                        if (hasCachedData) {
                             CacheItem cacheItem = cacheService.getCacheItem(uri);
                            if (cacheItem.available) {

                                boolean isReady = (cacheableMedia && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getFilePath(cacheItem.fileName)).exists());
                                if (!isReady) {
                                    cacheService.setAvailable(uri, false);
                                    changed = true;
                                }
                        }   else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isReady = (cacheableMedia && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getFilePath(cacheItem.fileName)).exists());

                                if (isReady) {
                                    cacheService.setAvailable(uri, true);
                                } else {
                                    cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {

            // The result is the Boolean returned by doInBackground, which is unboxed in the check
            // below.
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed) {
                if(recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
