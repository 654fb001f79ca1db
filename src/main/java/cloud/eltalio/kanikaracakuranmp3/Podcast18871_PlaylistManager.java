/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * playlist file, EXPAND builds a fuller playlist from string-array resources, and SAVE writes the
 * current playlist. Each step records a PlaylistStatus both in the status field and in private
 * SharedPreferences under "STATUS", which the static is*() helpers read, and reports its outcome
 * as a local broadcast. The loaded or expanded playlist is kept in the static currentPlaylist and
 * handed to AudioService, so EXPAND and SAVE need a successful LOAD first. CANCEL is caught in
 * onStartCommand on the main thread, which flags the running loader or expander.
 */
package cloud.eltalio.kanikaracakuranmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import cloud.eltalio.kanikaracakuranmp3.Playlist.PlaylistExpander;
import cloud.eltalio.kanikaracakuranmp3.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast18871_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance; an IntentService is destroyed once its queue
     * drains, and a later EXPAND or SAVE intent, or another component, still finds the last loaded
     * playlist here.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the worker thread and read by onDestroy and broadcastError; volatile so the main
     * thread sees the latest value. It mirrors the copy kept in preferences, which the static
     * helpers read instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and change the state of
     * whichever loader or expander the worker thread last created; a save also replaces this
     * loader.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and not cleared in this class, so it holds for the rest of this
     * service instance and any later LOAD or EXPAND it handles ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Set in onCreate, before any intent is handled, so every broadcast helper can use it.
     */
    private LocalBroadcastManager broadcastManager;

    public Podcast18871_PlaylistManager() {
        super("Podcast18871_PlaylistManager");
    }

    /**
     * Builds a LOAD intent with a max age of 0, which loadPlaylist treats as no age limit, so a
     * file of any age counts as FRESH.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("cloud.eltalio.kanikaracakuranmp3.Podcast18871.PlaylistManager.action.LOAD",
                null,
                context,
                Podcast18871_PlaylistManager.class);

        intent.putExtra("cloud.eltalio.kanikaracakuranmp3.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("cloud.eltalio.kanikaracakuranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);

        return intent;
    }

    /**
     * Returns null on a cancelled load, a FAILED load, a stale file or an I/O error; every path
     * except cancellation leaves a matching status in preferences.
     */
    private Playlist loadPlaylist(String filename, long staleMilliseconds) {
        Playlist playlist = null;

        try {
            loader = new PlaylistLoader();

            if (loader != null) {
                // Taken before the load runs, so the time spent reading the file does not add to
                // the file's age.
                long timeNow = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() &&
                        loader.state != PlaylistLoader.LoadState.FAILED) {
                    // Example: with the one-day default of 86,400,000 ms and a file stamped two
                    // hours ago, fileAge is 7,200,000 and the playlist is FRESH; at 25 hours it is
                    // STALE. A timestamp later than timeNow gives a negative age, which also
                    // counts as STALE unless staleMilliseconds is 0 or less.
                    long fileAge = (timeNow - loader.timestamp);
                    if (staleMilliseconds <= 0 ||
                            (fileAge >= 0 && fileAge <= staleMilliseconds)) {
                        playlist = new Playlist(loader, this);

                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.state == PlaylistLoader.LoadState.FAILED) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught before its parent IOException, so a missing file is
            // reported as NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the status the last setStatus committed, from any context and without a reference to a
     * running service; it is UNKNOWN when nothing has been stored yet. Enum.valueOf throws
     * IllegalArgumentException if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
                "cloud.eltalio.kanikaracakuranmp3.Podcast18871.PlaylistManager",
                Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            String key = "STATUS";
            if (sharedPreferences.contains(key)) {
                status = PlaylistStatus.valueOf(sharedPreferences.getString(key, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Matches the start of the action and broadcast names used here, trailing dot included, but
     * not the extra keys, which lack the Podcast18871 segment.
     */
    public static String getPackagePrefix() {
        return "cloud.eltalio.kanikaracakuranmp3.Podcast18871.PlaylistManager.";
    }

    /**
     * Does not notify AudioService; onHandleIntent calls AudioService itself next to each use of
     * this setter.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a new PlaylistLoader and reports SAVED plus a PLAYLIST_SAVED
     * broadcast. A null playlist, a null or empty filename, or an IOException all end as
     * ERROR_SAVING with an ERROR broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;

        if (playlist != null &&
                filename != null &&
                !"".equals(filename)) {
            // Recorded before writing so isSavingOrExpanding reports true during the write, and
            // onDestroy leaves this loader's state alone.
            setStatus(PlaylistStatus.SAVING);

            // Replaces the field, so a CANCEL arriving during the write reaches this save loader
            // rather than the one used for loading.
            loader = new PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);

                    // SAVED is committed before the broadcast goes out, so a receiver that calls
                    // getStoredStatus sees it.
                    setStatus(PlaylistStatus.SAVED);

                    broadcastPlaylistSaved(filename);
                    success = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename,
                    null);
        }
    }

    /**
     * Updates the field before the preferences, and broadcastError reads the field, so callers set
     * the status before broadcasting.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        saveStatusValue("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("cloud.eltalio.kanikaracakuranmp3.Podcast18871.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cloud.eltalio.kanikaracakuranmp3.PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatusValue(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences =
                getSharedPreferences("cloud.eltalio.kanikaracakuranmp3.Podcast18871.PlaylistManager", MODE_PRIVATE);

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously; every caller runs on the worker thread, and the
                // stored value is in place before the broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * Sends the ERROR broadcast with the current status name, so the status must be set first;
     * filename and playlist ID extras are added only when not null.
     */
    private void broadcastError(String filename,
                                String playlistId) {
        Intent intent = new Intent();
        intent.setAction("cloud.eltalio.kanikaracakuranmp3.Podcast18871.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cloud.eltalio.kanikaracakuranmp3.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            intent.putExtra("cloud.eltalio.kanikaracakuranmp3.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("cloud.eltalio.kanikaracakuranmp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored status rather than the field, so they answer with the last
     * state written even when no service instance exists.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean expanding = false;

        PlaylistStatus status = getStoredStatus(context);
        if (status != null) {
            expanding = (status == PlaylistStatus.EXPANDING);
        }

        return expanding;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean loadingOrExpanding = false;

        PlaylistStatus status = getStoredStatus(context);
        if (status != null) {
            loadingOrExpanding = (status == PlaylistStatus.LOADING ||
                    status == PlaylistStatus.EXPANDING);
        }

        return loadingOrExpanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean savingOrExpanding = false;

        PlaylistStatus status = getStoredStatus(context);
        if (status != null) {
            savingOrExpanding = (status == PlaylistStatus.SAVING ||
                    status == PlaylistStatus.EXPANDING);
        }

        return savingOrExpanding;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Done here rather than in a field initializer because the service has no base context
        // until after construction.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Runs when the queue drains or after stopSelf. A loader still PENDING or RUNNING is
        // marked CANCELLED, except while SAVING, so an unfinished write is not interrupted this
        // way.
        if (status != PlaylistStatus.SAVING &&
                loader != null) {
            if (loader.state == PlaylistLoader.LoadState.PENDING ||
                    loader.state == PlaylistLoader.LoadState.RUNNING) {
                loader.state = PlaylistLoader.LoadState.CANCELLED;
            }
        }

        // An expander still PENDING or RUNNING is cancelled whatever the status.
        if (expander != null &&
                (expander.state == PlaylistExpander.ExpandState.PENDING ||
                        expander.state == PlaylistExpander.ExpandState.RUNNING)) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;

        if (intent != null) {
            final String action = intent.getAction();

            if ("cloud.eltalio.kanikaracakuranmp3.Podcast18871.PlaylistManager.action.LOAD".equals(action)) {
                // The default max age below is a day, used only when the intent carries no
                // MAX_AGE_MILLISECS extra.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("cloud.eltalio.kanikaracakuranmp3.PlaylistManager.extra.FILENAME");
                // createLoadIntent always supplies 0 here, which turns off the staleness check.
                final long staleMilliseconds = intent.getLongExtra("cloud.eltalio.kanikaracakuranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);

                // A missing or empty filename skips loading and ends as ERROR_LOADING with an
                // ERROR broadcast.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, staleMilliseconds);

                    // Cancellation is checked from three places: the flag set by CANCEL, and the
                    // loader or expander states that onStartCommand or onDestroy may change; any
                    // one of them turns the result into CANCELLED_LOADING even if a playlist was
                    // read.
                    if (!cancelled &&
                            (loader == null || !loader.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            Intent loadSucceededIntent = new Intent();
                            loadSucceededIntent.setAction("cloud.eltalio.kanikaracakuranmp3.Podcast18871.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadSucceededIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Both the static reference and AudioService get the playlist before
                            // the broadcast, so receivers of PLAYLIST_LOADED can read it at once.
                            setCurrentPlaylist(playlist);
                            // Set the current playlist
                            AudioService.setPlaylist(playlist);
                            loadSucceededIntent.putExtra("cloud.eltalio.kanikaracakuranmp3.PlaylistManager.extra.FILENAME", filename);
                            // The playlist ID lets receivers match later EXPANDED or ERROR
                            // broadcasts, which carry the ID but not the filename.
                            loadSucceededIntent.putExtra("cloud.eltalio.kanikaracakuranmp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            broadcastManager.sendBroadcast(loadSucceededIntent);

                            // The load phase ends here
                            return;
                        } else {
                            Intent loadFailedIntent = new Intent();
                            loadFailedIntent.setAction("cloud.eltalio.kanikaracakuranmp3.Podcast18871.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            loadFailedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // status here is the one left by loadPlaylist, for example NOT_FOUND,
                            // STALE or ERROR_LOADING; if the loader ended cancelled it is still
                            // LOADING.
                            loadFailedIntent.putExtra("cloud.eltalio.kanikaracakuranmp3.PlaylistManager.extra.STATUS", status.name());
                            loadFailedIntent.putExtra("cloud.eltalio.kanikaracakuranmp3.PlaylistManager.extra.FILENAME", filename);

                            broadcastManager.sendBroadcast(loadFailedIntent);

                            // The load phase ends here
                            return;
                        }
                    } else {
                        // Loading was cancelled

                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename,
                                null);

                        // The load phase ends here
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename,
                            null);

                    // The load phase ends here
                    return;
                }
            } else if ("cloud.eltalio.kanikaracakuranmp3.Podcast18871.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Works on currentPlaylist, so a LOAD must have succeeded first; without one this
                // ends as ERROR_EXPANDING with an ERROR broadcast that has neither extra.
                playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // A missing resource-ID extra reads as 0; all four must name string-array
                    // resources for getStringArray to succeed.
                    int filesResId = intent.getIntExtra("cloud.eltalio.kanikaracakuranmp3.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("cloud.eltalio.kanikaracakuranmp3.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("cloud.eltalio.kanikaracakuranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("cloud.eltalio.kanikaracakuranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String saveAfterExpandingFilename = intent.getStringExtra("cloud.eltalio.kanikaracakuranmp3.PlaylistManager.extra.FILENAME");
                    // The flag needs the boolean extra set to true; a null filename passes the
                    // empty-string test, and savePlaylist then records ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(saveAfterExpandingFilename) &&
                            intent.getBooleanExtra("cloud.eltalio.kanikaracakuranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null,
                                playlist.id);

                        playlist = null;
                    } else if (playlist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // The expander starts from the current playlist's ID and title and is
                            // given its description, author, image URL and link, so expand works
                            // with the same metadata.
                            expander = new PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expander.link = playlist.link;

                                // setTracks returns the expander itself, and the playlist returned
                                // by expand replaces the local variable.
                                playlist = expander.setTracks(files, titles, descriptions, trackTypes)
                                        .expand();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }

                    // Cancellation is checked before the result, so a playlist returned by an
                    // expander that was cancelled meanwhile is not published.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null,
                                playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService gets the expanded playlist through updatePlaylist, not
                        // setPlaylist as after a load.
                        AudioService.updatePlaylist(playlist);

                        if (playlist != null) {
                            Intent expandSucceededIntent = new Intent();
                            expandSucceededIntent.setAction("cloud.eltalio.kanikaracakuranmp3.Podcast18871.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandSucceededIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            expandSucceededIntent.putExtra("cloud.eltalio.kanikaracakuranmp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            broadcastManager.sendBroadcast(expandSucceededIntent);
                        }

                        // Saving happens only after the EXPANDED broadcast, so listeners see
                        // PLAYLIST_EXPANDED before PLAYLIST_SAVED or a save ERROR.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist,
                                    saveAfterExpandingFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null,
                                playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null,
                            null);
                }
            } else if ("cloud.eltalio.kanikaracakuranmp3.Podcast18871.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist stores SAVING again and checks the playlist and filename itself, so
                // a SAVE with no loaded playlist ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist,
                        intent.getStringExtra("cloud.eltalio.kanikaracakuranmp3.PlaylistManager.extra.FILENAME"));
            } else if ("cloud.eltalio.kanikaracakuranmp3.Podcast18871.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService handles intents one at a time on its worker thread, so a queued CANCEL
        // would only run after the current load or expand. Catching it here, on the main thread as
        // each start request arrives, lets it flag the running work through the volatile fields.
        if (intent != null &&
                "cloud.eltalio.kanikaracakuranmp3.Podcast18871.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.state = PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            // The CANCEL intent is still passed to super below; its branch in onHandleIntent does
            // nothing.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
