/*
 * Background service that loads a playlist from a file, expands the current playlist with tracks
 * from string-array resources, and saves a playlist to a file, handling queued intents one at a
 * time on the IntentService worker thread. Status changes are kept both in a volatile field and in
 * SharedPreferences, so the static helpers can read them from any ContextWrapper. Results go out
 * as local broadcasts and to AudioService. A loaded or expanded playlist becomes the static
 * currentPlaylist, which EXPAND and SAVE work on. A CANCEL intent is caught in onStartCommand on
 * the main thread and flags the running loader or expander.
 */
package turtle.rnb.onlinemusic.in;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio57052_PlaylistManager extends IntentService {

    /**
     * Intent actions this service accepts; CANCEL is acted on in onStartCommand, the other three
     * in onHandleIntent.
     */
    private static final String ACTION_LOAD = "turtle.rnb.onlinemusic.in.Audio57052.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "turtle.rnb.onlinemusic.in.Audio57052.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "turtle.rnb.onlinemusic.in.Audio57052.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "turtle.rnb.onlinemusic.in.Audio57052.PlaylistManager.action.CANCEL";

    /**
     * Local broadcast actions that report results; ERROR covers load, save, expand and
     * cancellation failures, which receivers tell apart by the status extra.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "turtle.rnb.onlinemusic.in.Audio57052.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "turtle.rnb.onlinemusic.in.Audio57052.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "turtle.rnb.onlinemusic.in.Audio57052.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "turtle.rnb.onlinemusic.in.Audio57052.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "turtle.rnb.onlinemusic.in.Audio57052.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys shared by request intents and outgoing broadcasts; FILENAME is used in both
     * directions.
     */
    private static final String EXTRA_FILENAME = "turtle.rnb.onlinemusic.in.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "turtle.rnb.onlinemusic.in.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "turtle.rnb.onlinemusic.in.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "turtle.rnb.onlinemusic.in.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "turtle.rnb.onlinemusic.in.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "turtle.rnb.onlinemusic.in.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "turtle.rnb.onlinemusic.in.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "turtle.rnb.onlinemusic.in.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "turtle.rnb.onlinemusic.in.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * One day in milliseconds: 24*60*60*1000 = 86,400,000, small enough to compute in int before
     * widening to long. Used only when a LOAD intent lacks the max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
    /**
     * Name of the SharedPreferences file holding the persisted status, and also the prefix of
     * every action and broadcast string above.
     */
    private static final String PREFS = "turtle.rnb.onlinemusic.in.Audio57052.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
     * hence volatile. cancelled is set only by a CANCEL intent and is never reset, so every later
     * LOAD or EXPAND handled by the same instance reports a cancellation.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile boolean cancelled = false;
    /**
     * Obtained in onCreate, which runs before any intent is handled, so the broadcast helpers use
     * it without a null check.
     */
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so the playlist outlives each service instance; LOAD and EXPAND replace it on
     * success, and EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Builds a LOAD request with a max age of 0, which makes loadPlaylist skip the staleness check
     * and accept a file of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio57052_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio57052_PlaylistManager() {
        super("Audio57052_PlaylistManager");
    }

    /**
     * Every ACTION_ and BROADCAST_ string starts with this value; the EXTRA_ keys use a different
     * prefix.
     */
    public static String getActionPrefix() {
        return PREFS + ".";
    }

    /**
     * Reads filename through a fresh PlaylistLoader stored in the loader field so a CANCEL can
     * reach it. Returns null on cancel, failure, staleness or an I/O error. The current time is
     * taken before reading, so the read's own duration doesn't count toward the age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                long currentMillis = System.currentTimeMillis();
                loader.read(this, filename);
                // No status is set here: onHandleIntent detects a cancel afterwards, and a
                // reported failure leaves the status at LOADING.
                if (loader.isCancelled() || loader.isFailed()) {
                    return null;
                }

                // The age check applies only when maxAgeMillis > 0. With the one-day default, a
                // file stamped 2 hours ago (ageMillis 7,200,000) passes, one stamped 25 hours ago
                // fails, and a timestamp in the future (negative age) is also treated as STALE.
                long ageMillis = currentMillis - loader.timestamp;
                if (maxAgeMillis > 0 &&
                        (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return Audio57052_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the persisted status rather than an instance field, so it works even when no service
     * instance exists. With nothing stored it returns UNKNOWN. saveStatus stores enum names, which
     * valueOf maps back.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * commit writes synchronously, so any getStatus call made after this returns sees the new
     * value.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                edit.commit();
            }
        }
    }

    /**
     * Keeps two copies of the status in step: the in-memory one for broadcasts and onDestroy, and
     * the persisted one for the static helpers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    /**
     * Writes playlist through a new loader built from it. A null playlist, a null or empty
     * filename, or an IOException each fall through to ERROR_SAVING and an error broadcast; only a
     * successful write returns early with SAVED and a saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the loader field; onDestroy leaves it alone while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The status extra carries the current status, such as CANCELLED_LOADING or ERROR_SAVING, so
     * receivers can tell failures apart; filename and playlist ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(localIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio57052_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(localIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Before the service stops, marks a pending or running loader as cancelled unless a save is in
     * progress, and cancels a pending or running expander.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING
                && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before validation, so isLoadingOrExpanding reports true for the
            // whole request.
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // createLoadIntent puts 0 here; an intent without the extra gets the one-day default.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Checked after loadPlaylist returns, because a CANCEL handled on the main thread can
            // mark the loader or expander cancelled during the read. A cancellation overrides
            // whatever loadPlaylist returned.
            if (cancelled
                    || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                if (playlist != null) {
                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The loaded playlist becomes the input for later EXPAND and SAVE requests.
                    currentPlaylist = playlist;
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(localIntent);
                }
            } else {
                // Carries the status that loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING, or
                // LOADING when the loader reported failure.
                Intent localIntent = new Intent();
                localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra(EXTRA_STATUS, status.name());
                localIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(localIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // EXPAND needs a playlist from an earlier LOAD or setCurrentPlaylist; without one it
            // reports ERROR_EXPANDING.
            Playlist base = currentPlaylist;
            if (base == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String basePlaylistID = base.id;
            Playlist expandedPlaylist = null;
            boolean saveAfterExpanding = false;
            // Absent resource-ID extras default to 0; each one must name a string array resource
            // for getStringArray.
            int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String expandedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
            // The save flag is ignored for an empty filename. A null filename still reads the
            // flag, and savePlaylist then rejects it with ERROR_SAVING.
            if (!"".equals(expandedPlaylistFilename)) {
                saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, base.id);
                return;
            } else {
                Resources resources = getResources();
                if (resources != null) {
                    // Stored in the field before building so a CANCEL can reach it. It is
                    // constructed from the base's id and name, and then takes the base's title,
                    // author, description and version.
                    expander = new Playlist.PlaylistExpander(base.id, base.name);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResID);
                        String[] titles = resources.getStringArray(titlesResID);
                        String[] descriptions = resources.getStringArray(descriptionsResID);
                        String[] trackTypes = resources.getStringArray(trackTypesResID);

                        expander.title = base.title;
                        expander.author = base.author;
                        expander.description = base.description;
                        expander.version = base.version;

                        expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
                                .build();
                    }
                }
            }

            // A cancellation takes precedence over a built result; a null result without
            // cancellation is reported as ERROR_EXPANDING.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, basePlaylistID);
            } else if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told before currentPlaylist is replaced and the broadcast goes
                // out.
                AudioService.onPlaylistExpanded(expandedPlaylist);

                if (expandedPlaylist != null) {
                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(localIntent);
                }

                // Saving runs after the EXPANDED broadcast and moves the status on to SAVING and
                // then to SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, expandedPlaylistFilename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, basePlaylistID);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever currentPlaylist holds; a null playlist or a missing filename ends in
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
