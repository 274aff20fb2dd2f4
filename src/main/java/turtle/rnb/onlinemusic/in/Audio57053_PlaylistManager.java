/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome through local broadcasts. The current
 * playlist lives in a static field shared across service instances: a successful LOAD or EXPAND
 * stores it, and EXPAND and SAVE read it, so a playlist must be loaded or installed through
 * setPlaylist before those actions can succeed. Each step records a PlaylistStatus both in the
 * status field and in private SharedPreferences, which the static readStatus helpers read from
 * other components. A CANCEL intent is acted on in onStartCommand on the main thread, flagging the
 * running loader or expander and stopping the service, while the worker thread checks those flags
 * once its step returns.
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

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio57053_PlaylistManager extends IntentService {
	/**
	 * Replaced by each loadPlaylist and savePlaylist call; volatile because onStartCommand and
	 * onDestroy read it on the main thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and never cleared, so once true every later LOAD, and every
	 * later EXPAND that finds a playlist, handled by this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Starts as UNKNOWN, so name() in sendError and the NOT_LOADED broadcast never sees null; it
	 * must be set before those are sent because they report its current value.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Static, so it outlives a single service instance; getPlaylist and setPlaylist give other
	 * classes access to it.
	 */
	private static Playlist playlist;
	private LocalBroadcastManager broadcastManager;

	public Audio57053_PlaylistManager() {
		super("Audio57053_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * The age limit of 0 makes loadPlaylist skip the age check; an intent without this extra would
	 * get the 24-hour default from onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("turtle.rnb.onlinemusic.in.Audio57053.PlaylistManager.action.LOAD", null, context, Audio57053_PlaylistManager.class);
		intent.putExtra("turtle.rnb.onlinemusic.in.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("turtle.rnb.onlinemusic.in.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Action strings and broadcast strings in this class all begin with this prefix, followed by
	 * "action." or "broadcast.".
	 */
	public static String getActionPrefix() {
		return "turtle.rnb.onlinemusic.in.Audio57053.PlaylistManager.";
	}
	
	/**
	 * Returns the parsed playlist only when the read succeeds and passes the age check; otherwise
	 * returns null with status STALE, NOT_FOUND or ERROR_LOADING, or leaves the status unchanged
	 * when the loader reports cancelled or failed, and onHandleIntent tells these cases apart.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist pl = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before read(), so the age does not include the time spent opening.
				long now = System.currentTimeMillis();
				loader.read(this, filename);
				if (loader.isCancelled() || loader.isFailed()) {
					;  // cancelled or failed while opening
				} else {
					long age = now - loader.timestamp;
					// Example: with the 24-hour default of 86,400,000 ms, a file stamped
					// 90,000,000 ms before now is stale; a timestamp later than now gives a
					// negative age and is stale too; a limit of 0 accepts any age.
					if (maxAgeMillisecs > 0 && (age < 0L || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return pl;
					}
					pl = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(pl);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}
	
	/**
	 * Reads the persisted value, so any component holding a context can query the status without a
	 * service instance; returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus retValue = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("turtle.rnb.onlinemusic.in.Audio57053.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			retValue = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return retValue;
	}
	
	private void sendPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("turtle.rnb.onlinemusic.in.Audio57053.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("turtle.rnb.onlinemusic.in.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Either extra is left out when its argument is null.
	 */
	private void sendError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("turtle.rnb.onlinemusic.in.Audio57053.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("turtle.rnb.onlinemusic.in.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("turtle.rnb.onlinemusic.in.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("turtle.rnb.onlinemusic.in.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
    /**
     * commit() writes synchronously, so the stored status is persisted before the worker thread
     * moves on and readStatus callers see it.
     */
    private void putStatus(String key, PlaylistStatus newStatus) {
    	SharedPreferences prefs = getSharedPreferences("turtle.rnb.onlinemusic.in.Audio57053.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				editor.commit();
			}
		}
    }
    
    /**
     * Installs the playlist that EXPAND and SAVE act on without going through a LOAD.
     */
    static void setPlaylist(Playlist pl) {
    	playlist = pl;
    }
    
    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING; otherwise the
     * status moves to SAVING and then to SAVED with a PLAYLIST_SAVED broadcast, or to ERROR_SAVING
     * with an error broadcast if write throws.
     */
    private void savePlaylist(Playlist pl, String filename) {
		if (pl == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
		} else {
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(pl);
		if (loader != null) {
			try {  
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendPlaylistSaved(filename);
			} catch (IOException e) {  
				e.printStackTrace();  
				setStatus(PlaylistStatus.ERROR_SAVING);
				sendError(filename, null);
			}
		}
		}
    }
    
    /**
     * Updates the field and the stored copy together, so in-process reads and readStatus agree.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	this.status = newStatus;
		putStatus("STATUS", newStatus);
    }
    
    static Playlist getPlaylist() {
    	return playlist;
    }
    
    /**
     * These helpers read the stored status, not the field, so they reflect the last value written
     * by any instance.
     */
    static boolean isExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	// onCreate runs before any intent is handled, so every broadcast sent later has a manager.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// Skipped while SAVING, so a write in progress is not flagged cancelled as the service
    	// goes down; otherwise a running or pending loader is marked cancelled.
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
    		loader.state = Playlist.PlaylistLoader.State.CANCELLED;
    	}
    	if (expander != null && (expander.isRunning() || expander.isPending())) {
    		expander.cancel();
    	}
    	super.onDestroy();
    }
    
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("turtle.rnb.onlinemusic.in.Audio57053.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("turtle.rnb.onlinemusic.in.PlaylistManager.extra.FILENAME");
				// 24*60*60*1000 = 86,400,000 ms, used only when the extra is absent.
				final long maxAgeMillisecs = intent.getLongExtra("turtle.rnb.onlinemusic.in.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000L);
				boolean fileOk = filename != null && !"".equals(filename);
				if (fileOk) {
					Playlist pl = loadPlaylist(filename, maxAgeMillisecs);
					// A cancel flag takes precedence even if a playlist was read, so no
					// PLAYLIST_LOADED broadcast follows a cancel.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(filename, null);
					} else if (pl != null) {
						// send message that playlist has been loaded and is available
						if (pl != null) {
							Intent brIntent = new Intent();
							brIntent.setAction("turtle.rnb.onlinemusic.in.Audio57053.PlaylistManager.broadcast.PLAYLIST_LOADED");
							brIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast, so receivers
							// calling getPlaylist() get the new one.
							playlist = pl;
							brIntent.putExtra("turtle.rnb.onlinemusic.in.PlaylistManager.extra.FILENAME", filename);
							brIntent.putExtra("turtle.rnb.onlinemusic.in.PlaylistManager.extra.PLAYLIST_ID", pl.id);
							broadcastManager.sendBroadcast(brIntent);
						}
					} else {
						// Reached for STALE, NOT_FOUND or ERROR_LOADING, and for a loader that
						// failed, in which case the status sent is still LOADING.
						Intent brIntent = new Intent();
						brIntent.setAction("turtle.rnb.onlinemusic.in.Audio57053.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						brIntent.addCategory(Intent.CATEGORY_DEFAULT);
						brIntent.putExtra("turtle.rnb.onlinemusic.in.PlaylistManager.extra.STATUS", status.name());
						brIntent.putExtra("turtle.rnb.onlinemusic.in.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(brIntent);
					}
				} else {
					// A null or empty filename never reaches loadPlaylist.
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
				}
			} else if ("turtle.rnb.onlinemusic.in.Audio57053.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist pl = getPlaylist();
				if (pl != null) {
					String playlistID = pl.id;
					// An absent extra gives 0, which is not a valid resource id, so getStringArray
					// would throw Resources.NotFoundException; callers must pass all four ids.
					int filesResId = intent.getIntExtra("turtle.rnb.onlinemusic.in.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("turtle.rnb.onlinemusic.in.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("turtle.rnb.onlinemusic.in.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypeResId = intent.getIntExtra("turtle.rnb.onlinemusic.in.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("turtle.rnb.onlinemusic.in.PlaylistManager.extra.FILENAME");
					// "".equals(null) is false, so a missing filename still requests the save,
					// which savePlaylist then fails with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("turtle.rnb.onlinemusic.in.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expanded = null;
					// Checked before any resource is read, so a CANCEL that arrived earlier ends
					// the request without building anything.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, pl.id);
						return;
					} else if (pl != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(pl.id, pl.name);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypeResId);
								// Only the tracks come from the resource arrays; id and name go to
								// the constructor and the remaining metadata is copied from the
								// current playlist.
								expander.description = pl.description;
								expander.author = pl.author;
								expander.version = pl.version;
								expander.created = pl.created;
								expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Catches a cancel that hit the expander while addTracks or build was running.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlistID);
					} else {
						if (expanded != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// The audio service receives the expanded playlist before the static
							// field is replaced and the broadcast goes out.
							AudioService.onPlaylistExpanded(expanded);
							if (expanded != null) {
								Intent brIntent = new Intent();
								brIntent.setAction("turtle.rnb.onlinemusic.in.Audio57053.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								brIntent.addCategory(Intent.CATEGORY_DEFAULT);
								playlist = expanded;
								brIntent.putExtra("turtle.rnb.onlinemusic.in.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
								broadcastManager.sendBroadcast(brIntent);
							}
							// Saving runs on the same worker thread after the EXPANDED broadcast,
							// moving the status on from EXPANDED.
							if (saveAfterExpanding) {
								savePlaylist(expanded, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							sendError(null, playlistID);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
				}
			} else if ("turtle.rnb.onlinemusic.in.Audio57053.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// With no playlist loaded or set, savePlaylist reports ERROR_SAVING.
				Playlist pl = getPlaylist();
				String filename = intent.getStringExtra("turtle.rnb.onlinemusic.in.PlaylistManager.extra.FILENAME");
				savePlaylist(pl, filename);
			} else if ("turtle.rnb.onlinemusic.in.Audio57053.PlaylistManager.action.CANCEL".equals(action)) {
				// already handled in onStartCommand(); all we need to do is finish
				// this intent and it will be removed from the queue
			}
		}
	}
	
	@Override
	/**
	 * Ordinarily android.app.IntentService queues any intents received while processing an 
	 * intent until the service has finished handling the current intent.
	 * A CANCEL intent is handled here right away instead: the running loader or expander
	 * is stopped and the service is stopped. Other intents are left to onHandleIntent().
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as the intent arrives, so it can reach a loader or expander that
        // onHandleIntent is still using on the worker thread.
        if (intent != null && "turtle.rnb.onlinemusic.in.Audio57053.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
        	this.cancelled = true;
        	if (loader != null) {
        		loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        	}
        	if (expander != null) {
        		expander.cancel();
        	}
        	// no pending or ongoing task processes this intent so we have to stop the service
        	this.stopSelf();
        }
		return super.onStartCommand(intent, flags, startId);
	}
}
