/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stop, rewind,
 * seek, stream, download, cancel or delete it. In onStart the activity binds to AudioService for
 * playback and to AudioCacheService for cache status and saved positions, and registers three
 * local broadcast receivers; onStop unbinds both and unregisters the receivers. The field
 * trackIndex picks the shown item in playlist, and loadTrack fills the views from it. Most actions
 * compare playlist and trackIndex with the service's playlist and currentTrackIndex to decide
 * whether this screen shows the track being played. Broadcasts from the player, the cache service
 * and the downloader refresh the status text, seek bar, download bar and menu items, and each
 * handler ignores broadcasts for any uri other than the shown one.
 */
package cloud.eltalio.kanikaracakuranmp3;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

import cloud.eltalio.kanikaracakuranmp3.AudioService.PlayerState;
import cloud.eltalio.kanikaracakuranmp3.CacheItem.CacheState;

/**
 * Detail screen for a single episode. It builds on the app's base activity and overrides its hooks
 * for content view, toolbar color, menus, analytics names and parent lookup.
 */
public class Podcast18871_Episode extends AndromoActivity {
    /**
     * Static, so it is shared by all instances. While it is false, onPrepareOptionsMenu hides the
     * download, cancel and delete items, and onCreateContextMenu leaves out the two download
     * entries. The cancel entry of the context menu does not depend on it.
     */
    private static boolean downloadsEnabled;

    /**
     * One checker shared by all instances; isParentReachable passes it this activity and the
     * "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // context menu item ids
    private static final int MENU_ID_DOWNLOAD_AND_PLAY = 11;
    /**
     * The ids 11 to 19 must stay distinct: onContextItemSelected switches on them, and addMenuItem
     * skips any id that is already in the menu, so two entries with one id would collapse into
     * one.
     */
    private static final int MENU_ID_DOWNLOAD = 12;
    private static final int MENU_ID_CANCEL_DOWNLOAD = 13;
    private static final int MENU_ID_STREAM = 14;
    private static final int MENU_ID_START_PLAYBACK = 15;
    private static final int MENU_ID_PAUSE = 16;
    private static final int MENU_ID_STOP = 17;
    private static final int MENU_ID_REWIND = 18;
    private static final int MENU_ID_DELETE = 19;

    /**
     * Taken from the binder in onServiceConnected and set to null on disconnect and in onStop. It
     * stays null until the bind finishes, so callers test it directly or through isPlaylistActive
     * and isServicePlayingCurrent.
     */
    private AudioService audioService;
    /**
     * serviceBinding is set just before bindService and stays set after connecting, until onStop
     * clears it. onStart tests both flags so it never binds a second time, and onStop tests them
     * to decide whether unbindService is needed.
     */
    private boolean serviceBound, serviceBinding;
    /**
     * These do the same job as the player flags, but for the cache service connection.
     */
    private boolean cacheBound, cacheBindRequested;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Obtained in onCreate before onStart can register receivers on it. All three receivers are
     * local, so only broadcasts sent inside this app reach them.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * False from the constructor. When it is false, onCreateOptionsMenu removes the share item;
     * when true, it shows share as an always-visible action with an icon.
     */
    private boolean showShareItem;
    /**
     * Starts as STREAM and is reloaded from PodcastPreferences on every onStart, so a change made
     * on the preferences screen applies on return. In startPlayback, any other mode downloads an
     * uncached item before playing it.
     */
    private PlayMode playMode;
    /**
     * Comes from Podcast18871_PlaylistManager or from the player service. When the service holds
     * the same list, this field is replaced by the service's instance, so getCurrentIndex then
     * follows the playing track.
     */
    private Playlist playlist;
    /**
     * -1 until onCreate finds this screen's entry in the activity_000_classes array.
     */
    int parentIndex = -1;
    private int toolbarColor;
    /**
     * Tints the play and pause icons and the time, status, track and date texts. applyToolbarColor
     * replaces it with the header text color or the toolbar theme color.
     */
    private int iconColor;
    private PauseClickListener pauseClickListener;
    private PlayClickListener playClickListener;
    /**
     * These four refer to items of the inflated options menu. They are null until
     * onCreateOptionsMenu runs, which is why every update method checks them first.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Created together with the activity, so its posts run on the thread that built the activity.
     * It delays the status restore after a deletion.
     */
    private final Handler handler = new Handler();
    private AudioCacheService audioCacheService;
    /**
     * Index of the shown item in playlist, with -1 meaning no track is loaded yet. loadTrack sets
     * it, and onSaveInstanceState stores it under "Track".
     */
    private int trackIndex = -1;
    /**
     * Flips on every blink tick, so the current-time text alternates between visible and
     * invisible.
     */
    private boolean blinkVisible;
    /**
     * The view fields below are looked up on first use and then kept. onStop clears statusText and
     * seekBar, so they are looked up again after a restart.
     */
    private TextView statusText;
    private SeekBar seekBar;
    private TextView timeCurrentText;
    private TextView timeTotalText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private ProgressBar downloadProgress;

    /**
     * Sets up the starting state before onCreate: not bound, nothing requested, stream mode, and
     * one shared play listener and one pause listener that the buttons and the button container
     * reuse.
     */
    public Podcast18871_Episode() {
        showShareItem = false;
        serviceBound = false;
        serviceBinding = false;
        cacheBound = false;
        cacheBindRequested = false;
        playMode = PlayMode.STREAM;
        iconColor = 0xdfffffff;
        playClickListener = new PlayClickListener();
        pauseClickListener = new PauseClickListener();
    }

    /**
     * Reconciles this screen's playlist with the service's one when the player service connects,
     * and clears the service reference when it disconnects.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // If the binder's reference yields null, the method returns before setting
            // serviceBound, so the screen behaves as if it were still unbound.
            audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
            if (audioService == null) {
                return;
            }
            serviceBound = true;
            // Runs before the playlist reconciliation below, so the seek bar reflects the service
            // as it was on connect.
            updateSeekBar();

            if (playlist != null) {
                // Activity is already initialized with a playlist
                Playlist pl = audioService.getPlaylist();
                // An empty service takes over this screen's playlist. Player type 2 is the same
                // value this activity sends as PLAYER_TYPE and checks in STATE_CHANGED broadcasts.
                if (pl == null || pl.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSame(pl)) {
                    // update playlist state
                    playlist = pl;
                } else {
                    // reset playlist if not playing
                    if (pl.playerState != PlayerState.Preparing &&
                            pl.playerState != PlayerState.Playing &&
                            pl.playerState != PlayerState.Paused) {
                        // A different playlist in the service is replaced only when the service is
                        // not Preparing, Playing or Paused, so playback of another list keeps
                        // running. In that case playlist stays this screen's own list, and
                        // isPlaylistActive is false for it.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                // Rebuilds the options menu, so onPrepareOptionsMenu can show or hide "go to
                // current track" for the reconciled playlist.
                supportInvalidateOptionsMenu();

                if (audioService != null) {
                    // onStop stops the blink, so it starts again here when the shown track is the
                    // paused current item. Example: the service is paused on track 4, and
                    // trackIndex is 4 with a matching item, so the time starts blinking.
                    if (playlist.getCurrentIndex() == trackIndex && audioService.state == PlayerState.Paused) {
                        AudioItem ai = playlist.getCurrentItem();
                        if (ai != null && ai.isSameAs(audioService.getCurrentItem())) {
                            startBlink();
                        }
                    }
                }
            } else {
                // Activity is not yet initialized
                Playlist pl = audioService.getPlaylist();
                // No playlist yet, for example when the screen was reopened without extras. The
                // service's playlist is adopted only if it is non-empty, has player type 2, and
                // names this class exactly or by a fragment contained in this class's name.
                if (pl != null && pl.size() > 0 && audioService.getPlayerType() == 2) {
                    String ownClassName = Podcast18871_Episode.this.getClass().getName();
                    if (ownClassName.equals(pl.className) || ownClassName.contains(pl.classNameFragment)) {
                        playlist = pl;
                        // Shows whatever track the service considers current in the adopted
                        // playlist.
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        // Called when the service process goes away unexpectedly. Clearing the reference makes
        // every guarded call fall back to its no-service path.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * When the cache service connects, it selects the cache files and refreshes the status, saved
     * position and menu items for the shown track.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            if (audioCacheService != null) {
                // Uses the same two file names as onStart's already-bound branch and the LOADED
                // broadcast filter. The shared file is selected, and this podcast's file is merged
                // into it.
                audioCacheService.setCurrentCache("audio_cache.dat");
                audioCacheService.mergeCacheFile("Podcast18871_cache.dat");

                if (playlist != null) {
                    // Status and progress refresh only once a track is loaded. Before that,
                    // loadTrack does this work itself.
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateStatusFor(item.uri);
                        boolean isCurrentPlaying = isServicePlayingCurrent();
                        if (!isCurrentPlaying) {
                            // the playing track keeps its live progress
                            restoreProgress(item.uri);
                        }
                    }

                    // Download, cancel and delete depend on the cache state, which was unknown
                    // before this service connected.
                    updateMenuItems();
                }
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Chooses the layout whose ids (music_controls, seekbar, play, pause, status_text and others)
     * the rest of the class looks up.
     */
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Receives the colors chosen for the toolbar. applyToolbarColor runs in both cases, so the
     * icon and text tint is updated even when no primary color is set.
     */
    protected void onToolbarSwatchReady(int primaryColor, int headerTextColor) {
        // COLOR_NOT_SET marks "no color chosen". In that case the control and header backgrounds
        // keep their layout color.
        if (primaryColor != COLOR_NOT_SET) { // color has been set
            toolbarColor = primaryColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }

            LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(headerTextColor);
    }

    /**
     * Works out iconColor and applies it. An explicit header text color comes first. Without one,
     * the color of the toolbar_theme attribute is used if that attribute resolves. Otherwise
     * iconColor keeps its earlier value, from the constructor or from an earlier call. onCreate
     * calls this with COLOR_NOT_SET, so the theme color applies until onToolbarSwatchReady
     * supplies a header color.
     */
    private void applyToolbarColor(int headerTextColor) {
        if (headerTextColor == COLOR_NOT_SET) {
            // header color not set, check for toolbar theme
            int resId = ThemeHelper.getAttributeResourceId(this, R.attr.toolbar_theme);
            // When the lookup returns 0, iconColor is left unchanged.
            if (resId != 0) {
                headerTextColor = ThemeHelper.getColor(ThemeHelper.obtainStyle(this, resId));
                iconColor = headerTextColor;
            }
        } else {
            iconColor = headerTextColor;
        }

        ImageView image = (ImageView)findViewById(R.id.play);
        if (image != null) {
            // SRC_IN keeps the shape of the icon's drawable and paints it entirely in iconColor.
            image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView)findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        // Each view is looked up and checked for null separately, so a layout that lacks some of
        // these views is still tinted where it can be.
        TextView textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        textView = (TextView)findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        textView = (TextView)findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        textView = (TextView)findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
    }

    /**
     * Inflates the controls, wires the buttons and context menus, finds this screen's parent
     * index, and restores or loads a track. The service bindings and receivers are set up later,
     * in onStart.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast18871_activity_title);

        // After the first inflate, music_controls resolves to the inflated layout rather than a
        // ViewStub, so the stub branch runs only when the stub is still in place.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // NO_ID keeps the id of the inflated layout, so later findViewById calls on the control
            // ids still resolve.
            stub.setInflatedId(View.NO_ID);
            View stubInflated = stub.inflate();
            // If inflation returns nothing, the stub is hidden, and later lookups of the control
            // views return null, which every caller checks for.
            if (stubInflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // A tap on play or pause runs its listener. A long press on play, pause or the button
        // container opens the context menu built in onCreateContextMenu.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // get own index in the parent class list via own class name
        if (parentIndex == -1) {
            // Scans the class list for the entry that, prefixed with the package name and a dot,
            // equals this podcast's fixed class name; parentIndex becomes the position of the
            // first match. Example: with entries "Main" and "Podcast18871" under the matching
            // package, parentIndex becomes 1. The outer loop walks a one-element array and stops
            // once a match is found.
            int parentClassNameList[] = new int[] {
                    R.array.activity_000_classes
            };

            for (int i = 0; i <= 0; i++) {
                String[] arr = getResources().getStringArray(parentClassNameList[i]);
                String prefix = getPackageName() + ".";
                for (int j = 0; j < arr.length; j++) {
                    if ("cloud.eltalio.kanikaracakuranmp3.Podcast18871".equals(prefix + arr[j])) {
                        parentIndex = j;
                        break;
                    }
                }
                if (parentIndex != -1) {
                    break;
                }
            }
        }

        // onSaveInstanceState always writes "Track", so after recreation this restores the last
        // shown index. It may be -1.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            // A fresh instance has no playlist yet, so the load usually happens in onStart, which
            // fetches the playlist and loads trackIndex.
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

		// TRACK_INDEX selects the track on first launch. The playlist manager's current playlist
		// replaces this one before loading.
		if (playlist != null && trackIndex == -1) {
		    Intent intent = getIntent();
		    if (intent != null) {
		        int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast18871_PlaylistManager.getCurrentPlaylist();
		        loadTrack(index);
		    }
		}

		// ads
		AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The hardware volume keys then adjust the music stream while this screen is in front,
        // even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Applies the theme-based tint right away, before any toolbar swatch arrives.
        applyToolbarColor(COLOR_NOT_SET);
	}

    /**
     * Repeats the ad load into the same layout when the base class asks for it again.
     */
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Keeps references to the goto, download, cancel and delete items so that onPrepareOptionsMenu
     * and updateMenuItems can toggle them later without searching the menu.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShareItem) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // "Go to current track" appears only when the service holds this playlist, a current index
        // exists and it differs from the shown one. Example: the service plays index 3; with
        // trackIndex 5 the item is visible, and with trackIndex 3 it is hidden.
        if (gotoCurrentTrackItem != null) {
            if (playlist == null || audioService == null) {
                gotoCurrentTrackItem.setVisible(false);
            } else {
                boolean isSamePlaylist = playlist.isSame(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(isSamePlaylist && currentTrack != -1 &&
                    currentTrack != trackIndex);
            }
        }

        // There are three cases: downloads disabled, cache service or playlist missing, and the
        // normal case. The first two hide all three items.
        if (downloadsEnabled) {
            if (audioCacheService != null && playlist != null) {
                String currentFile = getCurrentFile();
                AudioItem item = playlist.getItem(trackIndex);
                // A track counts as downloadable only if its item allows downloading and its file
                // is not already in the cache. Download and cancel below depend on this.
                boolean downloadable = (item != null && item.isDownloadable() && !audioCacheService.isReady(currentFile));

                // Among downloadable tracks, download shows when the cache status allows a new
                // download, and cancel shows while the status is QUEUED or DOWNLOADING. Example:
                // status QUEUED hides download and shows cancel.
                if (downloadItem != null) {
                    downloadItem.setVisible(downloadable && isDownloadable(currentFile));
                }
                if (cancelDownloadItem != null) {
                    cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(currentFile));
                }
                // Delete is the reverse of the download condition: the item allows downloading and
                // its file is already in the cache.
                if (deleteItem != null) {
                    deleteItem.setVisible(item != null && item.isDownloadable() && audioCacheService.isReady(currentFile));
                }
            } else {
                if (downloadItem != null) {
                    downloadItem.setVisible(false);
                }
                if (cancelDownloadItem != null) {
                    cancelDownloadItem.setVisible(false);
                }
                if (deleteItem != null) {
                    deleteItem.setVisible(false);
                }
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent i;

        switch(item.getItemId()) {
            case R.id.preferences:
                i = new Intent(this, PodcastPreferences.class);
                startActivity(i);
                return true;

            // Builds the shared text. Without a playlist, the activity title is shared. With a
            // shown item, the shared text is its title, optional details and its uri.
            case R.id.share: {
                String body = "";
                String subject = getTitle().toString();
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(trackIndex);
                    if (ai != null) {
                        subject = ai.title;
                        String author = ai.author;
                        String subtitle = ai.subtitle;
                        String pubdate = ai.pubDate;
                        boolean hasAuthor = (author != null && author.length() > 0);
                        boolean hasSubtitle = (subtitle != null && subtitle.length() > 0);
                        boolean hasPubdate = (pubdate != null && pubdate.length() > 0);
                        // Details go in brackets, joined by ", " in the order author, subtitle,
                        // date, and each is included only if present. The date is added only if
                        // DateParser parses it. Example: title "T", subtitle "S" and an
                        // unparseable date give "T (S)".
                        if (hasAuthor || hasSubtitle || hasPubdate) {
                            subject += " (";
                            if (hasAuthor) {
                                subject += author;
                                if (hasSubtitle) {
                                    subject += ", " + subtitle;
                                }
                                if (hasPubdate) {
                                    Date d = DateParser.parse(pubdate);
                                    if (d != null) {
                                        subject += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasSubtitle) {
                                subject += subtitle;
                                if (hasPubdate) {
                                    Date d = DateParser.parse(pubdate);
                                    if (d != null) {
                                        subject += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasPubdate) {
                                Date d = DateParser.parse(pubdate);
                                if (d != null) {
                                    subject += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            subject += ")";
                        }
                        body = subject + " ";
                        body += ai.uri;
                    }
                    // The title with its details, followed by the uri, becomes the text inserted
                    // into the listening_to template.
                    subject = body;
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, subject));
                startActivity(intent);
                return true;
            }

            // The STOP intent is sent only when the service holds this playlist, so playback of
            // another playlist is never stopped from here.
            case R.id.stop:
                if (isPlaylistActive()) {
                    Intent svc = new Intent("cloud.eltalio.kanikaracakuranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(svc);
                }
                return true;

            // Seeks the service to 0 and clears the stored position of the playlist's current
            // item. The seek bar and time are reset only when that current item is also the shown
            // one.
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null && isServicePlayingCurrent()) {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                }
                return true;

            // Loads the playlist's current index into this screen, or shows a toast when there is
            // no current track or no playlist.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int curIndex = playlist.getCurrentIndex();
                    if (curIndex != -1) {
                        loadTrack(curIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;

            // Calls the bound cache service directly. Before it is bound, the same request is sent
            // as a DOWNLOAD intent with FROM_URI, and AUTOPLAY false keeps the download from
            // starting playback.
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFile(), false);
                } else {
                    Intent intent = new Intent("cloud.eltalio.kanikaracakuranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("cloud.eltalio.kanikaracakuranmp3.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("cloud.eltalio.kanikaracakuranmp3.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            // Cancelling needs the bound service; without it, nothing happens.
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;

            // Like download, this uses the bound service if available and otherwise sends a DELETE
            // intent carrying the file uri.
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCache(getCurrentFile());
                } else {
                    Intent intent = new Intent("cloud.eltalio.kanikaracakuranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("cloud.eltalio.kanikaracakuranmp3.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles the ids added in onCreateContextMenu. Start uses the preferred play mode, while
     * Stream always calls startPlayback with STREAM.
     */
    public boolean onContextItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case MENU_ID_START_PLAYBACK:
                startPlayback(playMode);
                getActivityTitleForAnalytics();
                return true;

            case MENU_ID_STREAM:
                startPlayback(PlayMode.STREAM);
                getActivityTitleForAnalytics();
                return true;

            case MENU_ID_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFile(), false);
                } else {
                    Intent intent = new Intent("cloud.eltalio.kanikaracakuranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("cloud.eltalio.kanikaracakuranmp3.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("cloud.eltalio.kanikaracakuranmp3.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            // Each download gets a new notification id. The pending intent plays this playlist at
            // trackIndex, and AUTOPLAY true asks the cache service to fire it once the download is
            // complete.
            case MENU_ID_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(trackIndex);
                    if (ai != null) {
                        int progressNotificationId = IdGenerator.next();
                        PendingIntent playIntent = Podcast18871.createPlayPendingIntent(this, playlist, trackIndex, ai.title, progressNotificationId);
                        if (audioCacheService != null) {
                            audioCacheService.startDownloadWithIntent(getCurrentFile(), false, true, playIntent);
                        } else {
                            Intent intent = new Intent("cloud.eltalio.kanikaracakuranmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("cloud.eltalio.kanikaracakuranmp3.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("cloud.eltalio.kanikaracakuranmp3.extra.AUTOPLAY", true);
                            intent.putExtra("cloud.eltalio.kanikaracakuranmp3.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                return true;

            case MENU_ID_CANCEL_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;

            // Pausing goes through only when the service is on the shown track of this playlist.
            case MENU_ID_PAUSE:
                if (isServicePlayingCurrent()) {
                    pausePlayback();
                }
                return true;

            case MENU_ID_STOP:
                if (isPlaylistActive()) {
                    Intent svc = new Intent("cloud.eltalio.kanikaracakuranmp3.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(svc);
                }
                return true;

            case MENU_ID_REWIND:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null && isServicePlayingCurrent()) {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                }
                return true;

            case MENU_ID_DELETE:
                if (audioCacheService != null) {
                    audioCacheService.deleteCache(getCurrentFile());
                } else {
                    Intent intent = new Intent("cloud.eltalio.kanikaracakuranmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("cloud.eltalio.kanikaracakuranmp3.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Context menu entries depend on the shown track. For a track that can't be downloaded or is
     * already cached, it offers play, pause and stop. For a downloadable uncached track, it offers
     * download, cancel, stream, pause and stop. Rewind and delete can be added in either case.
     * Example: a cached track that the service is playing gets Pause, Stop, Rewind if its position
     * is past 0, and Delete.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item == null || !item.isDownloadable() || audioCacheService.isReady(getCurrentFile())) {
                // not downloadable or in cache
                if (audioService == null) {
                    // service is not running
                    if (!isServicePlayingCurrent() || !audioService.isPlaying()) {
                        addMenuItem(menu, MENU_ID_START_PLAYBACK, R.string.audio_context_menu_play);
                    }
                } else {
                    // service is running
                    if (!isServicePlayingCurrent() || !audioService.isPlaying()) {
                        addMenuItem(menu, MENU_ID_START_PLAYBACK, R.string.audio_context_menu_play);
                    }
                    if (isServicePlayingCurrent() && audioService.isPlaying()) {
                        addMenuItem(menu, MENU_ID_PAUSE, R.string.audio_context_menu_pause);
                    }
                    if (isServicePlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, MENU_ID_STOP, R.string.audio_context_menu_stop);
                    }
                }
            } else {
                // downloadable
                if (downloadsEnabled) {
                    if (isDownloadable(getCurrentFile())) {
                        addMenuItem(menu, MENU_ID_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, MENU_ID_DOWNLOAD, R.string.audio_context_menu_download);
                    }
                }
                if (isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItem(menu, MENU_ID_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }

                String currentFile = getCurrentFile();
                // Stream is offered only when the cache status is none of STREAMING, DOWNLOADING,
                // DOWNLOADED, PLAYING or PAUSED. Example: NONE, QUEUED, CANCELLED or ERROR adds
                // it.
                boolean streamable = false;
                if (audioCacheService != null) {
                    CacheState status = audioCacheService.getStatus(currentFile);
                    streamable = (status != CacheState.STREAMING && status != CacheState.DOWNLOADING &&
                        status != CacheState.DOWNLOADED && status != CacheState.PLAYING &&
                        status != CacheState.PAUSED);
                }
                if (streamable) {
                    addMenuItem(menu, MENU_ID_STREAM, R.string.audio_context_menu_stream);
                }
                if (isServicePlayingCurrent() && audioService.isPlaying()) {
                    addMenuItem(menu, MENU_ID_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isServicePlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, MENU_ID_STOP, R.string.audio_context_menu_stop);
                }
            }

            // Reads the seekBar field directly; onStop clears it, and it stays null until
            // something looks it up again.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, MENU_ID_REWIND, R.string.audio_context_menu_rewind);
            }

            // The enclosing check guarantees the cache service is bound here. Delete appears
            // whenever the file is cached, whatever the item type.
            if (audioCacheService.isReady(getCurrentFile())) {
                addMenuItem(menu, MENU_ID_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Adds the entry only when its id is absent, so a repeated request for the same id leaves a
     * single entry.
     */
    private static void addMenuItem(ContextMenu menu, int id, int textResId) {
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, textResId);
        }
    }

    /**
     * Gets the playlist, loads the track, reads the play mode, binds both services and registers
     * the receivers. Each step is guarded, so repeated start and stop cycles do not bind or
     * register twice.
     */
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast18871_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            // A restored or kept trackIndex wins over the launch intent's TRACK_INDEX, so rotating
            // the screen keeps the chosen track.
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        loadTrack(index);
                    }
                }
            }
        }

        playMode = PodcastPreferences.getPlayMode(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START intent tells the service to use player type 2. BIND_AUTO_CREATE creates
            // the service if it is not running; the result arrives in audioServiceConnection.
            Intent svc = new Intent("cloud.eltalio.kanikaracakuranmp3.audio.action.START", null, getApplicationContext(), AudioService.class);
            svc.putExtra("cloud.eltalio.kanikaracakuranmp3.extra.PLAYER_TYPE", 2);
            bindService(svc, audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;

            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it. BIND_IMPORTANT raises its priority while bound.
            Intent startSvc = new Intent("cloud.eltalio.kanikaracakuranmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(startSvc);

            Intent bindSvc = new Intent("cloud.eltalio.kanikaracakuranmp3.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            bindService(bindSvc, cacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.mergeCacheFile("Podcast18871_cache.dat");
        }

        // The null checks pair with onStop, which unregisters each receiver and clears its field,
        // so each start registers exactly one of each.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("cloud.eltalio.kanikaracakuranmp3.broadcast.STATE_CHANGED");
            filter.addAction("cloud.eltalio.kanikaracakuranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("cloud.eltalio.kanikaracakuranmp3.broadcast.POSITION_CHANGED");
            filter.addAction("cloud.eltalio.kanikaracakuranmp3.broadcast.TRACK_CHANGED");
            filter.addAction("cloud.eltalio.kanikaracakuranmp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("cloud.eltalio.kanikaracakuranmp3.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("cloud.eltalio.kanikaracakuranmp3.FileDownloader.broadcast.PROGRESS");
            filter.addAction("cloud.eltalio.kanikaracakuranmp3.FileDownloader.broadcast.CANCELLED");
            filter.addAction("cloud.eltalio.kanikaracakuranmp3.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("cloud.eltalio.kanikaracakuranmp3.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("cloud.eltalio.kanikaracakuranmp3.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("cloud.eltalio.kanikaracakuranmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("cloud.eltalio.kanikaracakuranmp3.AudioCache.broadcast.DELETED");
            filter.addAction("cloud.eltalio.kanikaracakuranmp3.AudioCache.broadcast.CANCELLED");
            filter.addAction("cloud.eltalio.kanikaracakuranmp3.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // At this point the service may not be bound yet. onServiceConnected calls this again once
        // it is.
        updateSeekBar();
    }

    /**
     * setIntent makes later getIntent calls see the new extras. The manager's playlist replaces
     * the current one only when it exists, and the track loads only when TRACK_INDEX is given.
     */
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist pl = Podcast18871_PlaylistManager.getCurrentPlaylist();
            if (pl != null) {
                playlist = pl;
            }
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                loadTrack(index);
            }
        }
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    public void onResume() {
        super.onResume();
    }

    public void onPause() {
        super.onPause();
    }

    /**
     * Releases everything that onStart acquired, in reverse order of dependence.
     */
    public void onStop() {
        super.onStop();

        // Saving runs before audioCacheService is set to null below, so the save receives the
        // bound instance, or null when the service never connected.
        AudioCacheService.requestSave(this, audioCacheService);

        // Both flags are checked because a bind may still be pending. Clearing them lets the next
        // onStart bind afresh.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // The blink starts again when the service connects on the next start.
        stopBlink();

        // These references are cleared so they are looked up again. updateSeekBar always looks up
        // the seek bar anyway, and statusText is looked up lazily by showStatus and setStatusText.
        statusText = null;
        seekBar = null;
    }

    public void onDestroy() {
	    super.onDestroy();
	}

    /**
     * Stores -1 when no track is loaded, so onCreate restores exactly that state.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("Track", trackIndex);
    }

    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    protected boolean isDetailActivity() {
        return true;
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast18871_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Checks with the shared parentChecker, under the "material" key, whether this screen's parent
     * can be reached.
     */
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    // regular methods

    private boolean isCurrentFile(String file) {
        return (file != null && file.length() > 0 && file.equals(getCurrentFile()));
    }

    /**
     * Without a bound cache service, the status is reported as NONE.
     */
    private CacheState getCacheState(String file) {
        if (audioCacheService != null) {
            return audioCacheService.getStatus(file);
        }
        return CacheState.NONE;
    }

    /**
     * True only for QUEUED or DOWNLOADING, and always false without the service.
     */
    private boolean isQueuedOrDownloading(String file) {
        if (audioCacheService == null) {
            return false;
        }
        CacheState status = audioCacheService.getStatus(file);
        return status == CacheState.QUEUED || status == CacheState.DOWNLOADING;
    }

    /**
     * Narrower than isQueuedOrDownloading: only DOWNLOADING counts. updateMenuItems uses this one
     * for the cancel item.
     */
    private boolean isDownloading(String currentFile) {
        if (audioCacheService == null) {
            return false;
        }
        return (audioCacheService.getStatus(currentFile) == CacheState.DOWNLOADING);
    }

    /**
     * A new download is allowed unless the status is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING.
     * Example: NONE, CANCELLED, ERROR or PAUSED returns true, and no service returns false.
     */
    private boolean isDownloadable(String currentFile) {
        if (audioCacheService == null) {
            return false;
        }
        CacheState status = audioCacheService.getStatus(currentFile);
        return (status != CacheState.QUEUED && status != CacheState.DOWNLOADING &&
            status != CacheState.DOWNLOADED && status != CacheState.PLAYING);
    }

    /**
     * Makes the three download items match the cache state. It changes an item only when its
     * visibility differs, and rebuilds the menu only if something changed. That matters because
     * every download PROGRESS broadcast calls it.
     */
    private void updateMenuItems() {
        if (audioCacheService != null && playlist != null) {
            String currentFile = getCurrentFile();
            boolean menuItemsChanged = false;
            AudioItem item = playlist.getItem(trackIndex);
            boolean downloadable = (item != null && item.isDownloadable() &&
                !audioCacheService.isReady(currentFile));
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean download = downloadable && isDownloadable(currentFile);
                if (visible != download) {
                    downloadItem.setVisible(download);
                    menuItemsChanged = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean cancel = downloadable && isDownloading(currentFile);
                if (visible != cancel) {
                    cancelDownloadItem.setVisible(cancel);
                    menuItemsChanged = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean delete = item != null && item.isDownloadable() && audioCacheService.isReady(currentFile);
                if (visible != delete) {
                    deleteItem.setVisible(delete);
                    menuItemsChanged = true;
                }
            }
            if (menuItemsChanged) {
                supportInvalidateOptionsMenu();
            }
        } else {
            // Without a cache service or playlist, all three items are hidden. An item already
            // hidden counts as unchanged.
            boolean changed = false;
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                changed = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                changed = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                changed = true;
            }
            if (changed) {
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * The shown item's uri is the key used for every cache lookup and broadcast match; without a
     * shown item this returns an empty string.
     */
    private String getCurrentFile() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    /**
     * Does nothing until the cache service is bound. onServiceConnected repeats the call for the
     * shown track.
     */
    private void updateStatusFor(String url) {
        if (audioCacheService != null) {
            CacheState status = audioCacheService.getStatus(url);
            showStatus(status);
        }
    }

    /**
     * STOPPED and READY clear the text. Every other state shows its label from getLabel.
     */
    private void showStatus(CacheState status) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status == CacheState.STOPPED || status == CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Called when a DOWNLOADED or ALREADY_IN_CACHE broadcast matches the shown file.
     */
    private void updateCacheStatus(String file, CacheState status) {
        if (file != null && audioCacheService != null && playlist != null) {
            // The player position is stored with the status only when the service plays this
            // track. Otherwise only the status is set.
            int position = isServicePlayingCurrent() ? audioService.getPosition() : -1;
            if (position != -1) {
                audioCacheService.setProgressAndStatus(file, position, status);
            } else {
                audioCacheService.setStatus(file, status);
            }
        }
    }

    /**
     * Marks the file PAUSED in the cache before sending the PAUSE intent, so the stored status
     * already says paused when the player's broadcast arrives. Nothing happens unless the service
     * holds this playlist at the shown track index.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean isSamePlaylist = playlist.isSame(audioService.getPlaylist());
            if (isSamePlaylist && audioService.currentTrackIndex == trackIndex) {
                if (audioCacheService != null) {
                    audioCacheService.setStatus(getCurrentFile(), CacheState.PAUSED);
                }
                Intent svc = new Intent("cloud.eltalio.kanikaracakuranmp3.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(svc);
            }
        }
    }

    /**
     * Applies a player state taken from a broadcast. It matches the branches of
     * refreshPlaybackState, which reads the state from the service instead. Playing and Stopped
     * use the cache status when it is not NONE; Paused always shows PAUSED.
     */
    private void applyPlayerState(PlayerState state) {
        updatePlayPauseButtons(state == PlayerState.Playing);

        if (state == PlayerState.Playing) {
            updateSeekBar();
            stopBlink();
            showStatus(resolveCacheState(getCurrentFile(), CacheState.PLAYING));
        } else if (state == PlayerState.Paused) {
            startBlink();
            showStatus(CacheState.PAUSED);
        } else if (state == PlayerState.Stopped) {
            resetProgress();
            stopBlink();
            showStatus(resolveCacheState(getCurrentFile(), CacheState.STOPPED));
        } else if (state == PlayerState.Preparing) {
            // Buffering text appears only for a downloadable item whose file is not cached, or
            // when the cache can't be checked. A cached file needs no buffering.
            stopBlink();
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null && item.isDownloadable()) {
                    if (audioCacheService == null || !audioCacheService.isReady(item.uri)) {
                        setStatusText(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Only a stored position above 0 is applied. With zero or no entry, the seek bar keeps
     * whatever it showed before.
     */
    private void restoreProgress(String url) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(url);
            if (progress > 0) {
                SeekBar seekBar = getSeekBar();
                if (seekBar != null) {
                    seekBar.setProgress(progress);
                    setTimeCurrent(FormatUtils.formatTime(progress));
                }
            }
        }
    }

    private void setStatusText(String text) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    /**
     * Looks up the seek bar on first use and keeps it until onStop clears it.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Looks up the download bar lazily and hides it. The view itself is kept.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Chooses how to play the shown track. Local or failed items, and cached downloadable items,
     * play right away. Uncached downloadable items stream when mode is STREAM, and otherwise
     * download first and play afterwards.
     */
    private void startPlayback(PlayMode mode) {
        if (playlist == null) {
            return;
        }

        AudioItem item;
        Intent intent;
        SeekBar seekBar;
        int seekPosition;

        if (playlist.isValidIndex(trackIndex)) {
            // The service receives this playlist before the PLAY intent, so the intent's
            // TRACK_INDEX refers to this list. This happens only when the service is already
            // bound; otherwise the index goes to whatever list the service holds when the intent
            // arrives.
            if (audioService != null) {
                // make sure we play this playlist
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            }

            item = playlist.getItem(trackIndex);
            if (item != null) {
                if (item.isLocal() || item.isError()) {
                    intent = new Intent("cloud.eltalio.kanikaracakuranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("cloud.eltalio.kanikaracakuranmp3.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("cloud.eltalio.kanikaracakuranmp3.extra.PLAYER_TYPE", 2);

                    // Playback starts at the seek bar's position, which is also stored in the
                    // cache. A position dragged while stopped is therefore where playback resumes.
                    seekPosition = getSeekProgress();
                    intent.putExtra("cloud.eltalio.kanikaracakuranmp3.extra.SEEK_TO", seekPosition);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(item.uri, seekPosition);
                    }

                    showStatus(CacheState.PLAYING);
                    startAndBind(intent);
                } else if (!item.isLive() && item.isDownloadable()) {
                    if (audioCacheService != null) {
                        if (audioCacheService.isReady(item.uri)) {
                            intent = new Intent("cloud.eltalio.kanikaracakuranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("cloud.eltalio.kanikaracakuranmp3.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("cloud.eltalio.kanikaracakuranmp3.extra.PLAYER_TYPE", 2);

                            seekPosition = getSeekProgress();
                            intent.putExtra("cloud.eltalio.kanikaracakuranmp3.extra.SEEK_TO", seekPosition);
                            audioCacheService.setProgress(item.uri, seekPosition);

                            // Shows STREAMING only when the service is already on this file and
                            // still streaming it, and PLAYING otherwise. Example: a cached file
                            // that the service is still streaming shows STREAMING.
                            showStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreamingNow() ? CacheState.STREAMING : CacheState.PLAYING);
                            startAndBind(intent);
                        } else {
                            if (mode == PlayMode.STREAM) {
                                intent = new Intent("cloud.eltalio.kanikaracakuranmp3.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("cloud.eltalio.kanikaracakuranmp3.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("cloud.eltalio.kanikaracakuranmp3.extra.PLAYER_TYPE", 2);

                                seekPosition = getSeekProgress();
                                intent.putExtra("cloud.eltalio.kanikaracakuranmp3.extra.SEEK_TO", seekPosition);
                                audioCacheService.setProgress(item.uri, seekPosition);

                                // The reverse choice: PLAYING only when the service is on this
                                // file and reports it cached, and STREAMING otherwise.
                                showStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isCachedNow() ? CacheState.PLAYING : CacheState.STREAMING);
                                startAndBind(intent);
                            } else {
                                // Download item
                                if (isDownloadable(item.uri)) {
                                    String downloadUrl = item.uri;
                                    if (downloadUrl != null && downloadUrl.length() > 0) {
                                        if (StorageUtils.isStorageAvailable()) {
                                            seekBar = getSeekBar();
                                            seekPosition = seekBar != null ? seekBar.getProgress(): 0;
                                            audioCacheService.setProgress(item.uri, seekPosition);
                                            int progressNotificationId = IdGenerator.next();
                                            PendingIntent playIntent = Podcast18871.createPlayPendingIntent(this, playlist, trackIndex, item.title, progressNotificationId);
                                            // true requests autoplay once the download completes; the play intent carries it out.
                                            if (!audioCacheService.startDownloadWithIntent(downloadUrl, false, true, playIntent)) {
                                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Returns 0 when the layout has no seek bar.
     */
    private int getSeekProgress() {
        int progress = 0;
        SeekBar seekBar = getSeekBar();
        if (seekBar != null) {
            progress = seekBar.getProgress();
        }
        return progress;
    }

    /**
     * Sets trackIndex and fills every view from the item at that index, then brings the status,
     * progress, menu items and play state up to date. An index with no item leaves the screen and
     * trackIndex unchanged.
     */
    private void loadTrack(int index) {
        if (playlist == null) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }

        trackIndex = index;

        String title;
        String description;
        String artist;

        title = item.title;
        description = item.description;
        // artist is set to an empty string and not changed afterwards, so the branch below hides
        // the artist heading, line and text.
        artist = "";

        String pubDate = "";
        if (item.pubDate != null && item.pubDate.length() > 0) {
            java.util.Date itemDate = DateParser.parse(item.pubDate);
            java.util.Date today = new java.util.Date();
            if (itemDate != null) {
                // Shows the publish date relative to now, with a resolution of a minute and
                // abbreviated units and months. A date DateParser can't read is shown as the raw
                // string.
                pubDate = android.text.format.DateUtils.getRelativeTimeSpanString(itemDate.getTime(), today.getTime(), android.text.format.DateUtils.MINUTE_IN_MILLIS, android.text.format.DateUtils.FORMAT_ABBREV_RELATIVE | android.text.format.DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                pubDate = item.pubDate;
            }
        }

        TextView tv = (TextView)findViewById(R.id.title_text);
        if (tv != null) {
            tv.setText(title);
        }
        tv = (TextView)findViewById(R.id.track_text);
        String trackCount = "";
        if (trackIndex != -1 && playlist != null) {
            // The count is 1-based. Example: index 0 in a 12-item playlist fills x_of_y with 1 and
            // 12.
            trackCount = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (tv != null) {
                tv.setText(trackCount);
                tv.setVisibility(View.VISIBLE);
            }
        } else {
            if (tv != null) {
                tv.setVisibility(View.GONE);
            }
        }
        tv = (TextView)findViewById(R.id.date_text);
        if (pubDate != null && pubDate.length() > 0) {
            if (tv != null) {
                tv.setText(pubDate);
                tv.setVisibility(View.VISIBLE);
            }
        } else {
            if (tv != null) {
                tv.setVisibility(View.GONE);
            }
        }
        tv = (TextView)findViewById(R.id.description_text);
        if (tv != null) {
            tv.setText(description != null ? description : getString(R.string.no_description));
        }
        TextView tvArtistHeading = (TextView)findViewById(R.id.artist_heading);
        View line = findViewById(R.id.artist_line);
        tv = (TextView)findViewById(R.id.artist_text);
        if (artist.length() > 0) {
            if (tvArtistHeading != null) {
                tvArtistHeading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
                tv.setText(artist);
                tv.setVisibility(View.VISIBLE);
            }
        } else {
            if (tvArtistHeading != null) {
                tvArtistHeading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (tv != null) {
                tv.setVisibility(View.GONE);
            }
        }

        updateStatusFor(item.uri);

        // Hides the download bar unless this track is downloading, so a bar left over from another
        // track does not stay on screen.
        CacheState status = getCacheState(item.uri);
		if (status != CacheState.DOWNLOADING) {
		    hideDownloadProgress();
		}

		// restore saved playback position if any
		restoreProgress(item.uri);

		if (item.duration > 0) {
		    setTimeTotal(FormatUtils.formatDuration(item.duration));

            SeekBar seekBar = getSeekBar();
		    if (seekBar != null) {
		        // Scales the item's duration by 1000 to set the seek bar's range. Example: a
		        // duration of 90 gives a maximum of 90000. updateSeekBar later replaces this with
		        // the service's own duration for the playing track.
		        seekBar.setMax(item.duration * 1000);
		    }
		}

		// The goto and download items are refreshed before the playback state, because
		// refreshPlaybackState may call updateSeekBar, which relies on trackIndex being already
		// set.
		updateGotoItem();
		updateMenuItems();
        refreshPlaybackState();

        String titleForAnalytics = getActivityTitleForAnalytics();
        String name = "Podcast (" + ParentNames.getName(this, parentIndex) + ")";
    }

    /**
     * Looks up the seek bar again on every call and does nothing without a bound service. For the
     * track the service has prepared, it shows the live position and duration; for any other
     * track, it shows the position stored in the cache.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isSamePlaylist = (playlist != null && playlist.isSame(audioService.getPlaylist()));
            boolean isSameTrack = (isSamePlaylist && audioService.currentTrackIndex == trackIndex);

            if (audioService.isPrepared() && isSameTrack) {
                // set time for current track
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setTimeCurrent(FormatUtils.formatTime(position));
                } else {
                    seekBar.setProgress(0);
                    setTimeCurrent("0:00");
                }
                int duration = audioService.getDuration();
                setTimeTotal(duration > 0 ? FormatUtils.formatTime(duration) : "0:00");

                if (audioService.isPlaying()) {
                    // Starts the progressUpdater chain, which keeps reposting itself once a second
                    // while playback continues.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // set time for clicked track
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }
                if (audioCacheService != null && item != null) {
                    int progress = audioCacheService.getProgress(item.uri);
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setTimeCurrent(FormatUtils.formatTime(progress));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }
            // A drag by the user seeks the service only when it is on the shown track. The new
            // position is always stored in the cache, so a later startPlayback begins there.
            // Example: dragging to 30000 on a stopped track updates the time text and stores
            // 30000.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean isSamePlaylist = (playlist != null && playlist.isSame(audioService.getPlaylist()));
                        boolean isSameTrack = (isSamePlaylist && audioService.currentTrackIndex == trackIndex);
                        if (isSameTrack) {
                            audioService.seekTo(progress);
                        }
                        setTimeCurrent(FormatUtils.formatTime(progress));
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentFile(), progress);
                        }
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // Shows the pause button only when the service is playing this very track.
            updatePlayPauseButtons(audioService.isPlaying() && isSameTrack);
        }
    }

    private void setTimeCurrent(String time) {
        if (timeCurrentText == null) {
            timeCurrentText = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentText != null) {
            timeCurrentText.setText(time);
        }
    }

    private void setTimeTotal(String time) {
        if (timeTotalText == null) {
            timeTotalText = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalText != null) {
            timeTotalText.setText(time);
        }
    }

    /**
     * Also used on Stopped and on unrelated STATE_CHANGED broadcasts, so a stopped track shows
     * 0:00.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeCurrent("0:00");
    }

    /**
     * Each run flips the current-time text between visible and invisible, so the time blinks while
     * paused. It does nothing before that text view has been looked up.
     */
    private RepeatingTask blinkTask = new RepeatingTask(new Runnable() {
        public void run() {
            if (timeCurrentText != null) {
                int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                timeCurrentText.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Paused states call this, and Playing, Stopped, Preparing and onStop call stopBlink.
     */
    private void startBlink() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * Leaves the time text visible even when a tick had hidden it.
     */
    private void stopBlink() {
        if (blinkTask != null) {
            blinkTask.stop();
        }
        if (timeCurrentText != null) {
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Copies the service position into the seek bar once a second, and only for the shown track.
     * The chain stops when playback is no longer playing, the service unbinds, or onStop clears
     * seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (seekBar != null && audioService != null &&
                    (audioService.isPlaying() || audioService.isPaused())) {

                boolean isSamePlaylist = (playlist != null && playlist.isSame(audioService.getPlaylist()));
                boolean isSameTrack = (isSamePlaylist && audioService.currentTrackIndex == trackIndex);

                if (isSameTrack) {
                    int position = audioService.getPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setTimeCurrent(FormatUtils.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Same visibility rule as onPrepareOptionsMenu, but also requires a loaded track. The menu is
     * rebuilt only when the visibility actually changes.
     */
    private void updateGotoItem() {
        if (gotoCurrentTrackItem != null) {
            boolean visible = gotoCurrentTrackItem.isVisible();
            boolean gotoVisible = (audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack());
            if (visible != gotoVisible) {
                gotoCurrentTrackItem.setVisible(gotoVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Compares against the playlist's own current index. That follows the service once playlist is
     * the service's instance.
     */
    private boolean isCurrentTrack() {
        return (playlist != null && playlist.getCurrentIndex() == trackIndex);
    }

    /**
     * True when the bound service holds this playlist, whichever track it is on.
     */
    private boolean isPlaylistActive() {
        return (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()));
    }

    /**
     * Stricter than isPlaylistActive: the service must also be on the shown track index.
     */
    private boolean isServicePlayingCurrent() {
        boolean isSameList = (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()));
        return (isSameList && audioService.currentTrackIndex == trackIndex);
    }

    /**
     * Reads the state from the service rather than from a broadcast. It runs on every track load
     * so that the buttons, blink and status fit the service state on arrival.
     */
    private void refreshPlaybackState() {
        if (audioService != null) {
            updatePlayPauseButtons(audioService.isPlaying());

            PlayerState state = audioService.getState();

            if (state == PlayerState.Playing) {
                updateSeekBar();
                stopBlink();
                showStatus(resolveCacheState(getCurrentFile(), CacheState.PLAYING));
            } else if (state == PlayerState.Paused) {
                startBlink();
                showStatus(CacheState.PAUSED);
            } else if (state == PlayerState.Stopped) {
                resetProgress();
                stopBlink();
                showStatus(resolveCacheState(getCurrentFile(), CacheState.STOPPED));
            } else if (state == PlayerState.Preparing) {
                stopBlink();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isDownloadable()) {
                        if (audioCacheService == null || !audioCacheService.isReady(item.uri)) {
                            setStatusText(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * Prefers the cache's status and falls back to the given one when the cache reports NONE or is
     * unbound. Example: a cached file reports DOWNLOADED while playing, so that label is shown
     * instead of PLAYING.
     */
    private CacheState resolveCacheState(String file, CacheState defaultState) {
        CacheState state = audioCacheService != null ? audioCacheService.getStatus(file) : CacheState.NONE;
        if (state == CacheState.NONE) {
            state = defaultState;
        }
        return state;
    }

    /**
     * Exactly one of play and pause is visible. The container's click does the same as the visible
     * button, so a tap on empty space toggles too.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            View.OnClickListener clickListener = playing ? pauseClickListener : playClickListener;
            buttonsView.setOnClickListener(clickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Starting before binding keeps the service alive once the screen unbinds. When already bound,
     * onServiceConnected will not fire again, so the seek bar is refreshed here.
     */
    private void startAndBind(Intent intent) {
        startService(intent);
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * A tap plays with the preferred mode, like the context menu's Start entry.
     */
    final class PlayClickListener implements View.OnClickListener {
        public void onClick(View v) {
            startPlayback(playMode);
            getActivityTitleForAnalytics();
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Applies player broadcasts to this screen, and only where they concern the shown track.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("cloud.eltalio.kanikaracakuranmp3.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("cloud.eltalio.kanikaracakuranmp3.extra.STATE");
                int playerType = intent.getIntExtra("cloud.eltalio.kanikaracakuranmp3.extra.PLAYER_TYPE", 0);
                AudioItem ai = intent.getParcelableExtra("cloud.eltalio.kanikaracakuranmp3.extra.CURRENT_ITEM");
                // A state change applies only for player type 2, when the shown track is the
                // playlist's current item and matches the broadcast's item. Any other broadcast
                // resets the time and buttons, since the service has moved away from this track.
                // stateName must be an exact PlayerState constant name for valueOf.
                if (playerType == 2 &&
                        playlist != null && ai != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        ai.isSameAs(playlist.getCurrentItem())) {
                    applyPlayerState(PlayerState.valueOf(stateName));
                    if (PlayerState.valueOf(stateName) == PlayerState.Playing) {
                        updateGotoItem();
                    }
                } else {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlink();
                }
            } else if ("cloud.eltalio.kanikaracakuranmp3.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions for other files are ignored. A matching position moves the seek bar
                // and is stored in the cache.
                String file = intent.getStringExtra("cloud.eltalio.kanikaracakuranmp3.extra.FILE");
                if (isCurrentFile(file)) {
                    int position = intent.getIntExtra("cloud.eltalio.kanikaracakuranmp3.extra.SEEK_POSITION", 0);
                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null) {
                        seekBar.setProgress(position);
                        setTimeCurrent(FormatUtils.formatTime(position));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(file, position);
                    }
                }
            } else if ("cloud.eltalio.kanikaracakuranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to update
            } else if ("cloud.eltalio.kanikaracakuranmp3.broadcast.TRACK_CHANGED".equals(action)) {
                int index = intent.getIntExtra("cloud.eltalio.kanikaracakuranmp3.extra.TRACK_INDEX", -1);
                // Follows the service to its new track of this playlist unless this screen already
                // shows it.
                if (index != trackIndex && isPlaylistActive()) {
                    loadTrack(index);
                }
            } else if ("cloud.eltalio.kanikaracakuranmp3.broadcast.ERROR".equals(action)) {
                // Shows the error status only while the service is bound.
                if (audioService != null) {
                    showStatus(CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Applies cache service broadcasts to this screen. Each branch first compares the broadcast's
     * uri or file name with the shown file or the two cache file names.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("cloud.eltalio.kanikaracakuranmp3.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("cloud.eltalio.kanikaracakuranmp3.extra.FILENAME");
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast18871_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("cloud.eltalio.kanikaracakuranmp3.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("cloud.eltalio.kanikaracakuranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    updateMenuItems();
                }
            } else if ("cloud.eltalio.kanikaracakuranmp3.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "cloud.eltalio.kanikaracakuranmp3.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("cloud.eltalio.kanikaracakuranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    showStatus(CacheState.DOWNLOADED);
                    updateCacheStatus(fromUri, CacheState.DOWNLOADED);
                }
            } else if ("cloud.eltalio.kanikaracakuranmp3.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("cloud.eltalio.kanikaracakuranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    setStatusText(context.getString(R.string.status_deleted));
                    // Shows "deleted" for 4.5 seconds, then replaces it with the player's state,
                    // or with the cache status when nothing is playing or paused, and refreshes
                    // the menu.
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        showStatus(CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        showStatus(CacheState.PAUSED);
                                    } else {
                                        if (audioCacheService != null) {
                                            showStatus(audioCacheService.getStatus(getCurrentFile()));
                                        }
                                    }
                                } else if (audioCacheService != null) {
                                    showStatus(audioCacheService.getStatus(getCurrentFile()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast18871_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }

            } else if ("cloud.eltalio.kanikaracakuranmp3.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("cloud.eltalio.kanikaracakuranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    showStatus(CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else if ("cloud.eltalio.kanikaracakuranmp3.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("cloud.eltalio.kanikaracakuranmp3.extra.FILE");
                if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
                    String statusName = intent.getStringExtra("cloud.eltalio.kanikaracakuranmp3.extra.STATUS");
                    if (statusName != null) {
                        // STATUS must be an exact CacheState constant name for valueOf.
                        CacheState status = CacheState.valueOf(statusName);
                        showStatus(status);
                        updateMenuItems();
                    }
                }
            } else if ("cloud.eltalio.kanikaracakuranmp3.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("cloud.eltalio.kanikaracakuranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("cloud.eltalio.kanikaracakuranmp3.extra.ERROR_MESSAGE");
                    // A message from the service is shown inside the error_message template.
                    // Without one, the generic ERROR label is used.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showStatus(CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Applies downloader broadcasts for the shown file. Progress updates the status text and
     * download bar, while cancel and error hide the bar.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("cloud.eltalio.kanikaracakuranmp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("cloud.eltalio.kanikaracakuranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    long progressBytes = intent.getLongExtra("cloud.eltalio.kanikaracakuranmp3.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("cloud.eltalio.kanikaracakuranmp3.extra.TOTAL_BYTES", 0);

                    // With a known total, the text shows progress out of the total, and both sizes
                    // are scaled by toScaledInt so that the bar's int range can hold them. The bar
                    // hides once the scaled progress reaches the scaled total. Without a total,
                    // only the bytes received so far are shown.
                    if (totalBytes > 0) {
                        setStatusText(FormatUtils.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        int scaledProgress = FormatUtils.toScaledInt(progressBytes);
                        int scaledTotal = FormatUtils.toScaledInt(totalBytes);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(scaledTotal);
                            downloadProgress.setProgress(scaledProgress);
                            downloadProgress.setVisibility((scaledProgress < scaledTotal) ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusText(FormatUtils.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }

                    // Runs on every progress broadcast. updateMenuItems rebuilds the menu only
                    // when visibility changes, so this stays cheap.
                    updateMenuItems();
                }
            } else if ("cloud.eltalio.kanikaracakuranmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("cloud.eltalio.kanikaracakuranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    showStatus(CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("cloud.eltalio.kanikaracakuranmp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("cloud.eltalio.kanikaracakuranmp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("cloud.eltalio.kanikaracakuranmp3.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showStatus(CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }
}
