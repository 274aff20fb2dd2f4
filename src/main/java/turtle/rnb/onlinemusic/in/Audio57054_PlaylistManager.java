/*
 * Runs playlist work (load from a file, expand from resource arrays, save to a file) on the
 * IntentService worker thread and reports each outcome as a local broadcast. Every status change
 * is kept in a volatile field and also written to SharedPreferences, so the static query methods
 * can read it without a service instance. The loaded playlist sits in a static field shared across
 * service instances: LOAD sets it, EXPAND needs it and replaces it, and SAVE writes it out. A
 * CANCEL intent is caught in onStartCommand on the main thread, where it flags and cancels the
 * loader or expander that the worker may still be running.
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

public class Audio57054_PlaylistManager extends IntentService {
	private static final String ACTION_BROADCAST_PREFIX = "turtle.rnb.onlinemusic.in.Audio57054.PlaylistManager.broadcast";
	public static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + ".ERROR";
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + ".PLAYLIST_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + ".PLAYLIST_SAVED";

	private static final String ACTION_PREFIX = "turtle.rnb.onlinemusic.in.Audio57054.PlaylistManager.action";
	public static final String ACTION_LOAD = ACTION_PREFIX + ".LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + ".EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + ".SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + ".CANCEL";

	public static final String EXTRA_PREFIX = "turtle.rnb.onlinemusic.in.PlaylistManager.extra";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";

	/**
	 * SharedPreferences file holding the single persisted status, stored by enum name under
	 * SAVED_STATUS_PROPERTY.
	 */
	private static final String PREFS_NAME = "turtle.rnb.onlinemusic.in.Audio57054.PlaylistManager";
	private static final String SAVED_STATUS_PROPERTY = "STATUS";

	/**
	 * A max age of 0 makes the age test in loadPlaylist false, so a saved file is accepted
	 * whatever its timestamp.
	 */
	static Intent buildLoadIntent(Context applicationContext,
			String filename) {
		Intent loadIntent = new Intent(Audio57054_PlaylistManager.ACTION_LOAD, null, applicationContext,
				Audio57054_PlaylistManager.class);
		loadIntent.putExtra(Audio57054_PlaylistManager.EXTRA_FILENAME, filename);
		loadIntent.putExtra(Audio57054_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return (loadIntent);
	}
	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile boolean cancelled;
	/**
	 * Static so the playlist outlives this service instance; the IntentService stops once its
	 * queue drains, and a later EXPAND or SAVE still needs the loaded playlist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Held in a field, not a local, so onStartCommand and onDestroy can cancel a read in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcaster;
	public Audio57054_PlaylistManager() {
		super("Audio57054_PlaylistManager");
	}

	public static String getActionPrefix() {
		return ("turtle.rnb.onlinemusic.in.Audio57054.PlaylistManager.");
	}

	/**
	 * Returns null for every outcome except a fresh load. On cancel or failure inside read, the
	 * status is left as LOADING; stale, missing and unreadable files each set their own status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis){
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return(playlist);
		try {
			long loadTime = System.currentTimeMillis();
			loader.read(this, filename);
			if (loader.isCancelled() || loader.isFailed())
				return(playlist);
			// Example: loadTime 1,000,000 and timestamp 900,000 give an age of 100,000 ms, fresh
			// against the 86,400,000 default. A negative age, meaning a timestamp later than now,
			// counts as stale.
			long loaderAge = loadTime - loader.timestamp;
			if (maxAgeMillis > 0 && (loaderAge < 0 || loaderAge > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
			} else {
				playlist = loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is notified here, before onHandleIntent checks for cancellation and
				// broadcasts.
				AudioService.onPlaylistLoaded(playlist);
			}
		} catch (FileNotFoundException ex) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return (playlist);
	}

	static PlaylistStatus getSavedStatus(ContextWrapper context) {
		PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null
				&& settings.contains(SAVED_STATUS_PROPERTY)) {
			String statusName = settings.getString(
					SAVED_STATUS_PROPERTY,
					PlaylistStatus.UNKNOWN.name());
			// Enum valueOf throws IllegalArgumentException if the stored name matches no
			// PlaylistStatus constant.
			savedStatus = PlaylistStatus.valueOf(statusName);
		}
		return (savedStatus);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers read the status name to tell which operation failed and how.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name() );
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcastIntent);
	}
	private void saveStatus(String propertyName, PlaylistStatus propertyValue) {
		SharedPreferences settings = this.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(propertyName, propertyValue.name());
				// commit writes synchronously, so a static status query made right after setStatus
				// sees the new value.
				editor.commit();
			}

		}
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		this.setStatus(PlaylistStatus.SAVING);
		// The playlist is wrapped in a loader only to write it. onDestroy skips cancelling this
		// loader while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;
		try {
			loader.write(this, filename);
			this.setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Each status change goes both to memory, for this instance's broadcasts, and to preferences,
	 * for the static queries.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(SAVED_STATUS_PROPERTY, status);
	}
	static Playlist getCurrentPlaylist() {
		return (currentPlaylist);
	}

	/**
	 * These checks read the persisted status, which stays until the next setStatus call and so can
	 * outlast the service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getSavedStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus savedStatus = getSavedStatus(context);
		return (savedStatus == PlaylistStatus.LOADING || savedStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus savedStatus = getSavedStatus(context);
		return (savedStatus == PlaylistStatus.SAVING || savedStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because every broadcast helper uses it, and onCreate runs before any
		// onHandleIntent call.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// A save in progress is left running; only a pending or running load is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			this.setStatus(PlaylistStatus.LOADING );
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// When the extra is absent, the default is 24 hours, i.e. 86,400,000 ms.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*3600*1000);
			if (filename == null || "".equals(filename) ) {
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Cancellation can arrive from onStartCommand while the read runs, so it is checked
			// after loadPlaylist returns, and a loaded playlist is then discarded.
			if (cancelled || (loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())
					) {
				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename,null);
				return;
			}
			// Null covers stale, missing and unreadable files; the status extra tells receivers
			// which of these it was.
			if (playlist == null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name() );
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
				return;
			}
			if (playlist != null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The shared playlist changes only on a successful load.
				currentPlaylist = playlist;
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcaster.sendBroadcast(broadcastIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			this.setStatus(PlaylistStatus.EXPANDING );
			if (currentPlaylist == null) {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Captured before expansion because currentPlaylist is replaced on success, and the
			// error broadcasts must name the original playlist.
			final String oldPlaylistId = currentPlaylist.id;
			// Each resource ID defaults to 0 when absent, so callers must supply all four for
			// getStringArray to find the arrays.
			int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int resIdDescriptions = intent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID, 0);
			int resIdTrackTypes = intent.getIntExtra(
					EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test, because "".equals(null) is false; savePlaylist
			// then rejects it with ERROR_SAVING.
			boolean saveAfterExpanding = ! "".equals(filename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist expandedPlaylist = null;
			Resources resources;
			// The cancelled flag is never reset in this class, so once set, every later EXPAND on
			// this instance stops here.
			if (cancelled) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylist.id);
				return;
			} else if (currentPlaylist != null &&
					(resources = this.getResources()) != null &&
					(expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name)) != null) {
				expander.title = currentPlaylist.title;
				expander.description = currentPlaylist.description;
				expander.iconResId = currentPlaylist.iconResId;
				expander.targetIconResId = currentPlaylist.targetIconResId;
				expandedPlaylist = expander
					.addTracks(
						resources
								.getStringArray(resIdFiles),
						resources
								.getStringArray(resIdTitles),
						resources
								.getStringArray(resIdDescriptions),
						resources
								.getStringArray(resIdTrackTypes)
					)
					.build();
			}
			// A cancel during build still yields a result, so the result is dropped here and the
			// old playlist stays current.
			if (expander != null && expander.isCancelled()) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylistId);
				return;
			}

			if (expandedPlaylist != null) {
				this.setStatus(PlaylistStatus.EXPANDED);
				// AudioService gets the expanded playlist before the broadcast and before any
				// save.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
				if (saveAfterExpanding) {
					// A failed save after expanding leaves EXPANDED replaced by ERROR_SAVING, but
					// the expansion itself still stands.
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, oldPlaylistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again; if no playlist has been loaded, it fails with
			// ERROR_SAVING.
			this.setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(Audio57054_PlaylistManager.getCurrentPlaylist(), filename);
		} else if (ACTION_CANCEL.equals( action) ) {
			// Cancellation is handled in onStartCommand.
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL reaches a LOAD or EXPAND
	 * already running on the worker. stopSelf leads to onDestroy, which repeats the cancellation.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		// The CANCEL intent is queued as well and reaches onHandleIntent, which ignores it.
		return (super.onStartCommand(intent, flags, startId));
	}

}
