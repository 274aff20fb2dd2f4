/*
 * Runs an audio player screen. It shows a playlist in a RecyclerView, binds to the playback
 * service and to the cache service, and mirrors their broadcasts in the seek bar, the time labels,
 * the title and the play/pause buttons. The playlist is either built directly from resource arrays
 * or loaded and expanded by Audio57052_PlaylistManager, which hands it back through a static slot
 * and announces it with local broadcasts that PlaylistManagerReceiver handles. Services are bound
 * and receivers registered in onStart, then unbound and unregistered in onStop, so most code
 * checks audioService and cacheService for null first. Shuffle and repeat modes are kept in shared
 * preferences and pushed to both the local playlist and the service's playlist. Context-menu
 * actions share track text, fetch track metadata into a dialog, drive downloads, or set ringtones
 * after a write-settings step and a storage-permission step.
 */
package turtle.rnb.onlinemusic.in;

import android.Manifest;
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
import android.graphics.PorterDuff;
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
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Gets taps on its own control buttons through onClick, and row taps and long presses through the
 * two PlaylistAdapter listener interfaces, which report the row position.
 */
public class Audio57052 extends AndromoActivity
	implements View.OnClickListener,
			   PlaylistAdapter.ItemClickListener,
			   PlaylistAdapter.ContextMenuListener {

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Applies playback-service broadcasts to the control bar. It is registered in onStart and
	 * removed in onStop through the local broadcast manager.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A broadcast from a service that is playing another playlist is dropped before its
			// action is looked at, so it cannot overwrite this screen's controls.
			if (!isPlayingCurrentPlaylist()) {
				//do not update the ui while another playlist is playing
				return;
			}
			if ("turtle.rnb.onlinemusic.in.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("turtle.rnb.onlinemusic.in.extra.STATE");
				intent.getIntExtra("turtle.rnb.onlinemusic.in.extra.PLAYER_TYPE", 0);
				// valueOf throws IllegalArgumentException when the extra is not a PlaybackState
				// constant name, and NullPointerException when the extra is missing.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
				// A new track is starting. The title is shown, the pause button appears, and the
				// position is reset to zero before the first position broadcast arrives.
				case Preparing: {
					if (audioService != null) {
						setTrackTitle(audioService.getCurrentTitle());
					}
					updatePlayButtons(true);
					stopTimeBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
					}
				case Stopped: {
					// onStop clears the seekBar field, so it is looked up again here before it is
					// reset.
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayButtons(false);
					stopTimeBlink();
					// The title is blanked only when it is not already the no-track placeholder,
					// so the placeholder survives a stop.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
					}
				case Playing: {
					// updatePlayerUi sets the seek bar maximum to the track duration and schedules
					// progressUpdater, which keeps polling once a second while the service plays.
					updatePlayerUi();
					updatePlayButtons(true);
					stopTimeBlink();
					break;
					}
				case Paused: {
					updatePlayButtons(false);
					// Paused is the only state that starts the time-label blink. The other handled
					// states call stopTimeBlink, which also leaves the label visible.
					if (blinkTimer != null) blinkTimer.start();
					break;
					}
				default:
					break;
				}
				// Rows are redrawn after each state change so the adapter can show the new state
				// on the affected row.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("turtle.rnb.onlinemusic.in.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The same value becomes both the seek bar progress and, through TimeFormat,
					// the current-time label.
					int position = intent.getIntExtra("turtle.rnb.onlinemusic.in.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}
			} else if ("turtle.rnb.onlinemusic.in.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("turtle.rnb.onlinemusic.in.extra.NOW_PLAYING_TEXT");
				// An empty or missing title shows the no-track text. While the service is stopped,
				// a real title is replaced by an empty one unless the label currently shows the
				// placeholder.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else if (audioService != null &&
					audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
					statusText != null && !statusText.equals(getString(R.string.no_track))) {
					title = "";
				}
				setTrackTitle(title);
			} else if ("turtle.rnb.onlinemusic.in.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("turtle.rnb.onlinemusic.in.broadcast.ERROR".equals(action)) {
				// A missing error message leaves the current title in place.
				String errorMessage = intent.getStringExtra("turtle.rnb.onlinemusic.in.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("turtle.rnb.onlinemusic.in.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("turtle.rnb.onlinemusic.in.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	/**
	 * Handles the manager's replies to the requests sent by loadPlaylist, expandPlaylist and
	 * savePlaylist. The playlist itself is not in the intent; it is read from
	 * Audio57052_PlaylistManager.getCurrentPlaylist().
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("turtle.rnb.onlinemusic.in.Audio57052.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// autoPlay is worked out before the playlist field is replaced. It is true when
				// the service has no playlist, or holds one that isSameAs the old local playlist.
				// Only then does the service receive the new list, so a different playlist that is
				// playing is left alone.
				boolean autoPlay = (audioService != null) &&
					((audioService.getPlaylist() == null) ||
					audioService.getPlaylist().isSameAs(playlist));
				// The modes come from preferences, or failing that from the old playlist, and are
				// copied onto the loaded playlist so the user's current settings win over the ones
				// stored with it.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// we just loaded our saved playlist
				Playlist loadedPlaylist = Audio57052_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The loaded playlist is saved straight back. savePlaylist also stores it as
					// the manager's current playlist before starting the save.
					savePlaylist();
					if (autoPlay) {
						audioService.setPlaylist(playlist);
						audioService.nextIndex = 0;
					}
					updatePlayerUi();
					if (audioService != null) {
						// When the service is paused on this playlist, the time blink is started
						// again so the paused look survives the reload.
						if (isPlayingCurrentPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
							if (blinkTimer != null) blinkTimer.start();
						}
					}
				}
			} else if ("turtle.rnb.onlinemusic.in.Audio57052.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// we couldn't find our saved playlist
				expandPlaylist();
			} else if ("turtle.rnb.onlinemusic.in.Audio57052.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as for a loaded playlist, except that nothing is saved here, because
				// expandPlaylist already asked the manager to save after expanding.
				boolean autoPlay = (audioService != null) &&
					((audioService.getPlaylist() == null) ||
					audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio57052_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (autoPlay) {
						audioService.setPlaylist(playlist);
						audioService.nextIndex = 0;
					}
				}
				// The refresh spinner started by expandPlaylist stops whether or not an expanded
				// playlist was available.
				stopRefreshAnimation();
			} else if ("turtle.rnb.onlinemusic.in.Audio57052.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("turtle.rnb.onlinemusic.in.Audio57052.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING needs action here: it stops the refresh spinner. valueOf
				// throws if the status name is not a PlaylistStatus constant.
				String errorStatus = intent.getStringExtra("turtle.rnb.onlinemusic.in.PlaylistManager.extra.STATUS");
				if (errorStatus != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Background pass that reconciles the cache entry of each playlist track with the files on
	 * disk and with what the service is playing. It returns TRUE when any entry changed, so that
	 * onPostExecute redraws the list. doInBackground reads the activity field without a null
	 * check, so that field has to be set before the task runs.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio57052 activity;

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			// A cancelled task does not redraw. The cast is safe because doInBackground returns a
			// non-null Boolean on every path.
			if (!isCancelled() && changed.booleanValue()) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final Object doInBackground(Object[] params) {
			Boolean result = Boolean.FALSE;
			if (activity.playlist != null && activity.cacheService != null) {
				// Network and auto-download settings are read once for the whole pass, not per
				// track.
				boolean haveWifi = NetworkUtils.isWifi();
				boolean downloadAll = NetworkUtils.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// When the service plays another playlist, serviceItem is AudioItem.empty(),
					// so no track of this playlist matches it below and the play-state step is
					// skipped for all of them.
					boolean playingSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem serviceItem = (playingSamePlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					// The loop also ends as soon as the task is cancelled, for example from
					// onStop.
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.url;
							//synchronize service and cache
							boolean serviceContainsItem = item.isSameAs(serviceItem);
							if (activity.cacheService.containsItem(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								// A stored entry stays marked downloaded only while haveWifi is
								// true and its file still exists; otherwise it is unmarked. For
								// example, if the file was deleted, setItemDownloaded(url, false)
								// runs and result becomes TRUE.
								if (cacheItem.stored) {
									if (!(haveWifi && activity.cachedFileExists(cacheItem.filePath))) {
										activity.cacheService.setItemDownloaded(url, false);
										result = Boolean.TRUE;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (haveWifi && activity.cachedFileExists(cacheItem.filePath)) {
										activity.cacheService.setItemDownloaded(url, true);
									} else {
										activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
									}
									result = Boolean.TRUE;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// With auto-download on, a QUEUED track that is downloadable and
								// not a live stream starts downloading. A PLAYING or STREAMING
								// mark on a track the service is not playing from this playlist is
								// reset to STOPPED.
								if (downloadAll && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.startDownload(item.url);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									if (!playingSamePlaylist || !serviceContainsItem) {
										activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
										result = Boolean.TRUE;
									}
								}
							}
							// update cache state based on service playing state
							if (playingSamePlaylist) {
								// The track the service is playing from this playlist takes
								// STREAMING, PLAYING or PAUSED from the service state, even if the
								// cache has no entry for its url yet. In any other service state
								// its entry is left unchanged.
								if (serviceContainsItem) {
									CacheItem.CacheState newState = null;
									if (activity.audioService.isPlaying()) {
										newState = (activity.audioService.isStreaming()) ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
									} else if (activity.audioService.isPaused()) {
										newState = CacheItem.CacheState.PAUSED;
									}
									if (newState != null) {
										activity.cacheService.setItemState(url, newState);
										result = Boolean.TRUE;
									}
								}
							}
						}
					}
				} else {
					// Without a playback service only the file checks run, and play-state marks
					// are left as they are.
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.url;
							if (activity.cacheService.containsItem(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								if (cacheItem.stored) {
									if (!(haveWifi && activity.cachedFileExists(cacheItem.filePath))) {
										activity.cacheService.setItemDownloaded(url, false);
										result = Boolean.TRUE;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (haveWifi && activity.cachedFileExists(cacheItem.filePath)) {
										activity.cacheService.setItemDownloaded(url, true);
									} else {
										activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
									}
									result = Boolean.TRUE;
								}
							}
						}
					}
				}
			}
			return result;
		}
	}

	/**
	 * Builds share text from an item's metadata and wraps it in the listening_to string. A title
	 * with extras gives "title (artist, album, year)" and skips empty parts: title A, album B and
	 * year C with no artist give "A (B, C)". The url follows after a space when hasUrl is true.
	 * With no title the url is used alone. The returned text always comes from listening_to, even
	 * when the inserted part is empty.
	 */
	private String formatNowPlaying(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			//first check item
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = false;
				boolean hasAlbum = false;
				boolean hasYear = false;
				if (artist != null && artist.length() > 0) {
					hasArtist = true;
				}
				if (album != null && album.length() > 0) {
					hasAlbum = true;
				}
				if (year != null && year.length() > 0) {
					hasYear = true;
				}
				if (hasArtist || hasAlbum || hasYear) {
					nowPlaying += title + " (";
					if (hasArtist) {
						nowPlaying += artist;
						if (hasAlbum) {
							nowPlaying += ", " + album;
						}
						if (hasYear) {
							nowPlaying += ", " + year;
						}
					} else if (hasAlbum) {
						nowPlaying += album;
						if (hasYear) {
							nowPlaying += ", " + year;
						}
					} else if (hasYear) {
						nowPlaying += year;
					}
					nowPlaying += ")";
				} else {
					nowPlaying = title;
				}
				if (item.hasUrl()) {
					if (nowPlaying.length() > 0) nowPlaying += " ";
					nowPlaying += item.url;
				}
			} else if (item.url != null && item.url.length() > 0) {
				nowPlaying = item.url;
			}
		}
		return getString(R.string.listening_to, nowPlaying);
	}




	/**
	 * Posts work to the main thread. The info-fetch callbacks use it to show dialog 2 and then
	 * remove dialog 3.
	 */
	private final Handler handler = new Handler();
	private static boolean sEnabled = true;

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * fallbackNameId is -1 until onCreate resolves it.
	 */
	int fallbackNameId = -1;
	/**
	 * Request code (RINGTONE, NOTIFICATION or ALARM) carried across the write-settings step and
	 * the storage-permission step. Each way the flow can end resets it to PERMISSION_REQUEST_NONE.
	 */
	private int pendingPermissionRequest = PERMISSION_REQUEST_NONE;
	/**
	 * The playlist position while a permission request is pending. -1 means none.
	 */
	private int pendingTrackIndex = PERMISSION_REQUEST_NONE;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheOperations playbackNotifier;
	private LocalBroadcastManager broadcastManager;
	private Playlist playlist;
	/**
	 * Tints for the controls. Both start at the same constant; applyThemeColors replaces them,
	 * deriving secondaryTint from primaryTint.
	 */
	private int primaryTint = 0xdfffffff;
	private int secondaryTint = 0xdfffffff;
	private int toolbarColor;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private CacheSyncTask cacheTask;
	private AudioService audioService;
	/**
	 * bindRequested keeps onStart from binding a second time while a bind is still pending. onStop
	 * clears both flags after it unbinds.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh spinner is wanted before onCreateOptionsMenu has found the refresh
	 * item. It is saved across recreation.
	 */
	private boolean startProgressWhenReady;

	/**
	 * True when the resource playlist must be expanded by the manager. Only then is the playlist
	 * loaded, saved and refreshed through the manager on create, restart and stop.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onCreate for a fresh launch that did not come from the notification. Whichever of
	 * refreshList or onServiceConnected first has both a playlist and a service consumes it and
	 * starts track 0.
	 */
	private boolean startPlaybackPending;
	/**
	 * Track index from the AutoPlayTrack extra, or -1 for none. It takes precedence over
	 * startPlaybackPending and goes back to -1 once it is used.
	 */
	private int autoPlayTrack = -1;
	private boolean configChanging;
	private boolean needRefreshAction;
	/**
	 * These flags decide which entries onCreateContextMenu adds and which selections
	 * onContextItemSelected acts on.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;
	private int displayRotation = -1;

	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private String statusText;
	/**
	 * Visibility that the next blink tick applies to the time label. Each tick flips it.
	 */
	private boolean blinkVisible = false;
	private final static String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private final static String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private final static String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private final static String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
	private final static String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private final static String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private final static String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private final static String BUNDLE_STATUS_TEXT = "StatusText";

	/**
	 * Each BlinkController tick shows or hides the current-time label. Pausing starts it, and
	 * stopTimeBlink ends it.
	 */
	private BlinkController blinkTimer = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Request codes shared by requestPermissions and onRequestPermissionsResult. NONE also stands
	 * for "no pending track" in pendingTrackIndex. SETTINGS is the startActivityForResult code for
	 * the write-settings screen.
	 */
	private final static int PERMISSION_REQUEST_NONE = -1;
	private final static int PERMISSION_REQUEST_RINGTONE = 1;
	private final static int PERMISSION_REQUEST_NOTIFICATION = 2;
	private final static int PERMISSION_REQUEST_ALARM = 3;
	private final static int PERMISSION_REQUEST_SETTINGS = 50;

	/**
	 * Content and visibility of the track-info dialog. They are saved and restored across
	 * recreation so onPrepareDialog can fill the dialog again.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Url of the last live stream whose info lookup failed. It is written by the lookup callback
	 * and saved in the instance state.
	 */
	volatile String lastBadUrl;
	View trackInfoView;
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched. onCreate treats a restored non-null value as a fetch still
	 * in progress.
	 */
	AudioItem pendingItem;
	InfoTask infoTask;

	/**
	 * Polls the service position once a second. Each run posts itself again only while the service
	 * is playing, so polling ends by itself after a pause or stop. A position of -1 shows as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Called when a bind from onStart or playTrackAt completes.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The service instance comes from the binder's serviceRef, and the checks below allow
			// for it being null.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			updatePlayerUi();
			//if service is already playing current playlist
			//update ui
			if (audioService != null) {
				if (isPlayingCurrentPlaylist()) {
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) blinkTimer.start();
					}
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service receives this playlist without autoplay. If the service already
				// holds the same playlist, its own instance replaces the local one and the
				// adapter's, so both sides share one object and one current index.
				boolean servicePlaylistEmpty = (servicePlaylist == null || servicePlaylist.size() == 0);
				if (servicePlaylistEmpty) {
					audioService.setPlaylist(playlist);
					audioService.nextIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.nextIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// A track from the start intent wins over the fresh-launch start. Both are
				// consumed here so refreshList does not start them again. Unlike refreshList, this
				// path does not first check whether the service is already playing.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					startPlaybackPending = false;
				} else if (startPlaybackPending) {
					playTrackAt(0);
					startPlaybackPending = false;
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	/**
	 * On each connect the cache service is switched to the shared cache file, and
	 * mergeAndDeleteCache is called with this activity's own cache file name.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			cacheService.switchToFile("audio_cache.dat");
			cacheService.mergeAndDeleteCache("Audio57052_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			playbackNotifier = null;
		}
	};

	/**
	 * Rebuilds the control bar from the service. With no service, or a service playing another
	 * playlist, everything goes back to zero and the no-track title. Otherwise the seek bar range
	 * becomes the duration, the times and possibly the title are filled in, and progressUpdater is
	 * scheduled while playing. The seek bar is looked up on every call because onStop clears the
	 * field.
	 */
	private void updatePlayerUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					//maximum is total duration
					seekBar.setMax(audioService.getDuration());
					// A status text already set by a broadcast or restored from state is kept. The
					// service title is shown only when the view has not been looked up yet, or the
					// text is missing or is the placeholder.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getCurrentTitle());
					}
					String currentTime = "0:00";
					int position = audioService.getPosition();
					// getPosition and getDuration return -1 when the value is unknown, and the
					// label then shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						currentTime = TimeFormat.format(position);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTime(currentTime);
					int duration = audioService.getDuration();
					String totalTime = "0:00";
					if (duration != -1) {
						totalTime = TimeFormat.format(duration);
					}
					setTotalTime(totalTime);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A drag by the user seeks the service only while it plays this playlist, but the
				// label follows the drag either way. Progress set from code has fromUser false and
				// is ignored here.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormat.format(progress));
						}
					}
					@Override
					public final void onStartTrackingTouch(SeekBar bar) {}
					@Override
					public final void onStopTrackingTouch(SeekBar bar) {}
				});
				updatePlayButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Installs the adapter, or gives the existing one the current playlist, then restores the
	 * saved scroll position and consumes any pending start. Pending starts stay untouched while
	 * the playlist or the service is null, so onServiceConnected can take them up later.
	 */
	private void refreshList() {
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio57052));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Pending autoplay starts only while the service is stopped, or is paused on a
				// different playlist. It never interrupts playback that is already running.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				// autoPlayTrack is cleared even when playback was not started, so a request that
				// arrives while something is playing is dropped and not retried.
				autoPlayTrack = -1;
			} else {
				if (!startPlaybackPending) return;
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(0);
				}
			}
			startPlaybackPending = false;
		}
	}

	/**
	 * Gives newPlaylist to the service and carries over the service's current track and playback
	 * state. If the service's playlist neither matches the local one nor isSameAs newPlaylist, the
	 * method returns and the service keeps its own list. With no service playlist, newPlaylist is
	 * handed over as it is.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					//update actual playlist index based on comparison
					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is kept while it still points at the item being
					// played; otherwise the item is looked up in newPlaylist, first as a whole
					// item and then by url. For example, if the item is at index 5 of newPlaylist,
					// index becomes 5.
					if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem curItem = audioService.getCurrentItem();
						if (curItem != null) {
							index = newPlaylist.indexOf(curItem);
							if (index == -1) {
								//try again, matching just the path
								index = newPlaylist.indexOfUrl(curItem.url);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1, meaning not found, leaves newPlaylist's current index as it
					// was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.nextIndex = 0;
		}
	}

	/**
	 * Modes live in this named preferences file, apart from the activity preferences that
	 * saveListPosition uses.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("turtle.rnb.onlinemusic.in.AudioActivity", Context.MODE_PRIVATE);
	}
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// When nothing is stored, the default SEQUENTIAL name is parsed, so this returns null
			// only when prefs is null. A stored name that is not a constant makes valueOf throw.
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return shuffleMode;
	}
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return repeatMode;
	}
	/**
	 * The preference value comes first. The playlist, then the service, then SEQUENTIAL are used
	 * only when loadShuffleMode returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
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
	 * Same fallback order as getShuffleMode, ending at OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
	/**
	 * Scrolls to the row stored under listIndex by saveListPosition, or to row 0 when nothing has
	 * been saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Also stores the playlist's playback-state name and current index. commit writes
	 * synchronously before returning.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION means no row is fully visible; it is stored as 0.
			if (index == RecyclerView.NO_POSITION) index = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putInt("listIndex", index);
					if (playlist != null) {
						ed.putString("playerState", playlist.playbackState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	/**
	 * True when the service holds a playlist that isSameAs the local one, whether or not it is
	 * actually playing. Much of the UI code is gated on it.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null &&
			playlist != null &&
			(playlist.isSameAs(audioService.getPlaylist())));
	}
	/**
	 * Below Android M writing system settings needs no runtime grant, so this reports true.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE hides the ringtone
	 * entry and blocks setting a ringtone.
	 */
	private boolean hasPhone() {
		TelephonyManager phone = (TelephonyManager)
			getSystemService(Context.TELEPHONY_SERVICE);
		return (phone == null ||
			phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * The stored path is resolved through the cache service before the file is checked. With no
	 * cache service, or a null or empty path, the answer is false.
	 */
	private boolean cachedFileExists(String filePath) {
		return cacheService != null && filePath != null && filePath.length() > 0
			&& new File(cacheService.getFilePath(filePath)).exists();
	}

	/**
	 * With no refresh item yet, the request is remembered in startProgressWhenReady for
	 * onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}
	/**
	 * Also clears startProgressWhenReady so that a later onCreateOptionsMenu does not start the
	 * spinner again.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Inflates the controls, wires the buttons and the list, and restores dialog and refresh
	 * state. It then obtains the playlist: if the manager is already loading or expanding, its
	 * broadcast will deliver it; if the resources need expanding, a saved copy is requested;
	 * otherwise the playlist is built directly from the resource arrays. Binding the services is
	 * left to onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio57052_activity_title);
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id set in the inflated layout instead of overriding it.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton btn = (ImageButton)findViewById(R.id.prev);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton)findViewById(R.id.next);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton)findViewById(R.id.indicator_repeat);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// recyclerView is used without a null check here and in several methods, so the layout
		// must contain R.id.recycler.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Resolved once per instance. The share actions use it as their fallback text.
		if (fallbackNameId == -1) {
			fallbackNameId = NameResolver.resolveIndex(this);
		}
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// A restored info dialog counts as a fetch in progress, which further down makes the
			// playlist load with a maximum age of 0.
			gettingTrackInfo = showingTrackInfo;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				//we are already showing the loading dialog
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		boolean fromNotification = false;
		Intent startIntent = getIntent();
		if (startIntent != null) {
			// -1 means no track was requested.
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = startIntent.getBooleanExtra("fromNotification", false);
		}
		// Playback starts by itself only on a fresh launch that did not come from the
		// notification. Recreation, for example after a rotation, restores state instead.
		startPlaybackPending = savedInstanceState == null && !fromNotification;
		// While the manager is busy, its broadcast will bring the playlist, so only the flags are
		// set here. On recreation they were already restored from the bundle.
		if (Audio57052_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio57052_track_types,
					R.array.Audio57052_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio57052_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio57052_track_types,
				R.array.Audio57052_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// While track info is showing or being fetched, 0 is passed instead of a day.
				long maxAge = (!showingTrackInfo && !gettingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L;
				// The manager replies with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
				// makes the receiver call expandPlaylist.
				loadPlaylist(maxAge);
			} else {
				// A playlist that needs no expanding is built synchronously from the resource
				// arrays and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio57052/playlist_1";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio57052_track_files,
					R.array.Audio57052_track_titles, R.array.Audio57052_track_descriptions, R.array.Audio57052_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.playlistId = getClass().getName();
				playlist = resourceExpander.build();
				refreshList();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// Passing 0xffffffff makes applyThemeColors take the tint from the toolbar theme.
		// onToolbarSwatchReady may replace it later.
		applyThemeColors(0xffffffff);
	}

	/**
	 * A color of 0xffffffff leaves the control-bar background alone. contrasting is always passed
	 * on to applyThemeColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int contrasting) {
		if (color != 0xffffffff) {
			toolbarColor = color;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(contrasting);
	}

	/**
	 * primaryTint comes from the argument, or from the toolbar theme when the argument is
	 * 0xffffffff, and secondaryTint is derived from it. Play, pause, prev, next and the text views
	 * get the primary tint, and the shuffle and repeat indicators get the secondary one. If the
	 * theme has no toolbar attribute and 0xffffffff is passed, primaryTint keeps its earlier
	 * value.
	 */
	private void applyThemeColors(int color) {
		if (color == 0xffffffff) {
			int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getStyle(this, resId));
				primaryTint = color;
			}
		} else {
			primaryTint = color;
		}
		secondaryTint = primaryTint;
		int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			secondaryTint = ThemeUtils.getSecondaryColor(ThemeUtils.getStyle(this, resId), primaryTint);
		}
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryTint);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryTint);
		}
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryTint);
		}
	}

	/**
	 * The playlist reaches the manager through its static current playlist, which is set before
	 * the service starts so that the SAVE action can find it.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("turtle.rnb.onlinemusic.in.Audio57052.PlaylistManager.action.SAVE", null, this, Audio57052_PlaylistManager.class);
		saveIntent.putExtra("turtle.rnb.onlinemusic.in.PlaylistManager.extra.FILENAME", "Audio57052_" + "playlist.json");
		Audio57052_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Runs asynchronously. The answer arrives at PlaylistManagerReceiver, which is registered in
	 * onStart.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadIntent = new Intent("turtle.rnb.onlinemusic.in.Audio57052.PlaylistManager.action.LOAD", null, this, Audio57052_PlaylistManager.class);
		loadIntent.putExtra("turtle.rnb.onlinemusic.in.PlaylistManager.extra.FILENAME", "Audio57052_" + "playlist.json");
		loadIntent.putExtra("turtle.rnb.onlinemusic.in.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Makes trackIndex current, hands the playlist to the service and sends a play intent for that
	 * index. Nothing is sent when the adapter has no item at that index or no service is bound.
	 * When the connection has been lost, the play intent is also used to bind again, so
	 * onServiceConnected refreshes the controls.
	 */
	private void playTrackAt(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.nextIndex = 0;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("turtle.rnb.onlinemusic.in.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);
			// Clearing the cached view makes the next setTrackTitle look it up again.
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlayerUi();
			}
		}
	}


	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored.
		if (position < 0) return;
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group id selects the action in onContextItemSelected, and its item id carries
	 * the row position. An invalid position produces no entries at all.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) return;
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry appears only on devices with a phone.
		if (ringtoneEnabled && hasPhone()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Saves the info-dialog contents, its scroll offset (read from the live dialog view while it
	 * is shown), the refresh flags and the title, so onCreate can rebuild the same screen.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString(BUNDLE_STATUS_TEXT, statusText);
	}


	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Back from the write-settings screen. If the grant was given and a request is pending, the
	 * flow moves on to the storage-permission step with the remembered type and track; if not, the
	 * pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case PERMISSION_REQUEST_SETTINGS: {
				if (canWriteSettings()) {
					if (pendingPermissionRequest != PERMISSION_REQUEST_NONE && pendingTrackIndex != PERMISSION_REQUEST_NONE) {
						requestStoragePermission(pendingPermissionRequest, pendingTrackIndex);
					}
				} else {
					pendingPermissionRequest = PERMISSION_REQUEST_NONE;
					pendingTrackIndex = PERMISSION_REQUEST_NONE;
				}
				break;
				}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Only the first result is checked, since one permission is requested at a time. The pending
	 * state is cleared after every result, whether granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			// The ringtone type comes from the request code.
			case PERMISSION_REQUEST_RINGTONE: {
				if (grantResults.length > 0 && 
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
				}
			case PERMISSION_REQUEST_NOTIFICATION: {
				if (grantResults.length > 0 && 
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
				}
			case PERMISSION_REQUEST_ALARM: {
				if (grantResults.length > 0 && 
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
				}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequest = PERMISSION_REQUEST_NONE;
		pendingTrackIndex = PERMISSION_REQUEST_NONE;
	}

	/**
	 * Binds both services and registers the three receivers, each only when not already done, then
	 * refreshes the controls from the current service reference. The cache service is bound on
	 * every start, matching the unconditional unbind in onStop.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			//onServiceConnected() will be called when fully connected
			bindRequested = true;
			Intent serviceIntent = new Intent("turtle.rnb.onlinemusic.in.audio.action.START", null, 
				this, AudioService.class);
			serviceIntent.putExtra("turtle.rnb.onlinemusic.in.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		if (audioServiceReceiver == null) {
			IntentFilter playbackFilter = new IntentFilter("turtle.rnb.onlinemusic.in.broadcast.STATE_CHANGED");
			playbackFilter.addAction("turtle.rnb.onlinemusic.in.broadcast.NOW_PLAYING_TEXT_CHANGED");
			playbackFilter.addAction("turtle.rnb.onlinemusic.in.broadcast.POSITION_CHANGED");
			playbackFilter.addAction("turtle.rnb.onlinemusic.in.broadcast.TRACK_CHANGED");
			playbackFilter.addAction("turtle.rnb.onlinemusic.in.broadcast.ERROR");
			// The category does not stop plain broadcasts from matching, because an intent without
			// categories matches any filter's categories.
			playbackFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, playbackFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("turtle.rnb.onlinemusic.in.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("turtle.rnb.onlinemusic.in.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("turtle.rnb.onlinemusic.in.Audio57052.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("turtle.rnb.onlinemusic.in.Audio57052.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("turtle.rnb.onlinemusic.in.Audio57052.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("turtle.rnb.onlinemusic.in.Audio57052.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("turtle.rnb.onlinemusic.in.Audio57052.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}
		// On a first start audioService is still null here, so this shows the reset state until
		// onServiceConnected calls it again.
		updatePlayerUi();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The list position is saved on every pause so restoreListPosition can return to it.
		saveListPosition();
		configChanging = false;
	}

	/**
	 * For expandable playlists, an EXPANDED manager status triggers a fresh expand, and a SAVED
	 * status reloads the saved copy with a one-day age limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.resume();
			PlaylistStatus playlistStatus = Audio57052_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds both services, unregisters the receivers and drops cached views that
	 * onStart looks up again. audioService itself is kept until onDestroy.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio57052_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		unbindService(cacheConnection);
		cacheBound = false;
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Cancels an info fetch that is still running and drops the service reference.
	 */
	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio57052_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_" + "event";
	}

	/**
	 * Play gives the local playlist to the service and starts its current track, or track 0 when
	 * there is no playlist. Prev and next go to the service only while it plays this playlist;
	 * otherwise they just move the local current index and redraw the list.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) return;
		int viewId = view.getId();
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.nextIndex = 0;
				Intent mainIntent = new Intent(audioService.getPlayAction(), null, 
					this, audioService.getClass());
				mainIntent.putExtra("turtle.rnb.onlinemusic.in.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				mainIntent.putExtra("turtle.rnb.onlinemusic.in.extra.PLAYER_TYPE", 0);
				startService(mainIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent mainIntent = new Intent(audioService.getPauseAction(), null, 
					this, audioService.getClass());
				startService(mainIntent);
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent mainIntent = new Intent(audioService.getStopAction(), null, 
					this, audioService.getClass());
				startService(mainIntent);
			}
		} else if (viewId == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				Intent mainIntent = new Intent(audioService.getPrevAction(), null, 
					this, audioService.getClass());
				startService(mainIntent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent mainIntent = new Intent(audioService.getNextAction(), null, 
					this, audioService.getClass());
				startService(mainIntent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles from OFF to ONE_TRACK
			// to ALL_TRACKS and back to OFF, with a toast at each step.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * The refresh item is kept only when needRefreshAction is set. A spinner that was asked for
	 * before the menu existed starts here through startProgressWhenReady.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Seeds the manager with a playlist built from the same key and modes, passes the resource ids
	 * of the track arrays, and asks it to save after expanding. The answer comes back as
	 * PLAYLIST_EXPANDED or ERROR, and both handlers stop the spinner started here.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("turtle.rnb.onlinemusic.in.Audio57052.PlaylistManager.action.EXPAND", null, 
			getApplicationContext(), Audio57052_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio57052/playlist_1";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.playlistId = getClass().getName();
		Audio57052_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("turtle.rnb.onlinemusic.in.PlaylistManager.extra.FILES_RES_ID", R.array.Audio57052_track_files);
		expandIntent.putExtra("turtle.rnb.onlinemusic.in.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio57052_track_titles);
		expandIntent.putExtra("turtle.rnb.onlinemusic.in.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio57052_track_descriptions);
		expandIntent.putExtra("turtle.rnb.onlinemusic.in.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio57052_track_types);
		expandIntent.putExtra("turtle.rnb.onlinemusic.in.PlaylistManager.extra.FILENAME", "Audio57052_" + "playlist.json");
		expandIntent.putExtra("turtle.rnb.onlinemusic.in.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshAnimation();
	}

	/**
	 * Repeat items act only when there is a playlist, while the shuffle items also update the
	 * service's playlist. Items not handled here go to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				break;
				}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				break;
				}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				break;
				}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
				}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
				}
			case R.id.share: {
				// The share text prefers what the service is playing: its title wrapped in
				// listening_to, plus the item url. Without a service track the local current item
				// is formatted. If the text is still empty, the resolved fallback name is used.
				String nowPlaying = "";
				if (audioService != null && audioService.hasTrack()) {
					String nowPlayingTitle = audioService.getCurrentTitle();
					if (nowPlayingTitle != null && nowPlayingTitle.length() > 0 && !nowPlayingTitle.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, nowPlayingTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasUrl()) {
						if (nowPlaying.length() > 0) nowPlaying += " ";
						nowPlaying += currentItem.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					nowPlaying = formatNowPlaying(currentItem);
				}
				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, NameResolver.resolve(this, fallbackNameId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(shareIntent);
				handled = true;
				break;
				}
			case R.id.goto_current_track: {
				if (playlist != null && playlist.getCurrentItem() != null) {
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
				}
			case R.id.refresh: {
				// The list position is saved first so refreshList can restore it once the expanded
				// playlist arrives.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
				}
			case R.id.stop: {
				if (audioService != null) {
					Intent mainIntent = new Intent(audioService.getStopAction(), null, 
						this, audioService.getClass());
					startService(mainIntent);
				}
				handled = true;
				break;
				}
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * The item id is the row position set in onCreateContextMenu, and -1 goes to the base class.
	 * Groups 1 to 3 set a ringtone, notification or alarm sound, group 4 shares, group 6 opens the
	 * info fetch, and groups 11 to 19 drive downloads, playback and cache entries.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int position = menuItem.getItemId();
		if (position == -1) return super.onContextItemSelected(menuItem);
		switch (menuItem.getGroupId()) {
			case 1: {
				if (ringtoneEnabled) {
					// If settings cannot be written yet, requestWriteSettings asks first, and
					// onActivityResult later continues to the storage step.
					if (canWriteSettings()) {
						requestStoragePermission(PERMISSION_REQUEST_RINGTONE, position);
					} else {
						requestWriteSettings(PERMISSION_REQUEST_RINGTONE, position);
					}
				}
				break;
				}
			case 2: {
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(PERMISSION_REQUEST_NOTIFICATION, position);
					} else {
						requestWriteSettings(PERMISSION_REQUEST_NOTIFICATION, position);
					}
				}
				break;
				}
			case 3: {
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(PERMISSION_REQUEST_ALARM, position);
					} else {
						requestWriteSettings(PERMISSION_REQUEST_ALARM, position);
					}
				}
				break;
				}
			case 4: {
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(position);
						if (currentItem != null) {
							String link = formatNowPlaying(currentItem);
							if (link.length() == 0) {
								link = getString(R.string.listening_to, NameResolver.resolve(this, fallbackNameId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, link);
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
			case 6: {
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(position);
					if (currentItem != null) {
						pendingItem = currentItem;
						// Dialog 3 is the progress dialog. onPrepareDialog starts the info fetch
						// for pendingItem when it is shown.
						showDialog(3);
					}
				}
				break;
				}
			// Downloads with autoplay. The cache service receives a PendingIntent that plays this
			// track and that carries a second PendingIntent for reloading the saved playlist. Each
			// gets its own IdGenerator.next() request code, so it is not merged with an earlier
			// PendingIntent whose intent differs only in extras.
			case 11: {
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(position);
					if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
						int autoPlayId = IdGenerator.next();
						String autoPlayTitle = currentItem.title;
						Intent autoPlayIntent = new Intent("turtle.rnb.onlinemusic.in.audio.action.PLAY", null, this, AudioService.class);
						autoPlayIntent.putExtra("turtle.rnb.onlinemusic.in.extra.TRACK_INDEX", position);
						autoPlayIntent.putExtra("turtle.rnb.onlinemusic.in.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							autoPlayIntent.putExtra("turtle.rnb.onlinemusic.in.extra.PLAYLIST_ID", playlist.playlistId);
						}
						autoPlayIntent.putExtra("turtle.rnb.onlinemusic.in.extra.PLAYLIST_MANAGER_PREFIX", Audio57052_PlaylistManager.getActionPrefix());
						if (autoPlayTitle != null && !autoPlayTitle.isEmpty()) {
							autoPlayIntent.putExtra("turtle.rnb.onlinemusic.in.extra.TITLE", autoPlayTitle);
						}
						Intent autoPlayLoadIntent = Audio57052_PlaylistManager.createLoadIntent(this, "Audio57052_playlist.json");
						autoPlayIntent.putExtra("turtle.rnb.onlinemusic.in.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), autoPlayLoadIntent, 0));
						PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, autoPlayId, autoPlayIntent, 0);
						if (autoPlayPendingIntent != null) {
							if (cacheService != null) {
								cacheService.download(currentItem.url, false, true, autoPlayPendingIntent);
							} else {
								Intent cacheIntent = new Intent("turtle.rnb.onlinemusic.in.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("turtle.rnb.onlinemusic.in.extra.FROM_URI", currentItem.url);
								cacheIntent.putExtra("turtle.rnb.onlinemusic.in.extra.AUTOPLAY", true);
								cacheIntent.putExtra("turtle.rnb.onlinemusic.in.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
								startService(cacheIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
				}
			case 12: {
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(position);
					if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.startDownload(currentItem.url);
						} else {
							Intent downloadIntent = new Intent("turtle.rnb.onlinemusic.in.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("turtle.rnb.onlinemusic.in.extra.FROM_URI", currentItem.url);
							downloadIntent.putExtra("turtle.rnb.onlinemusic.in.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
				}
			case 13: {
				if (playlist != null && cacheService != null) {
					AudioItem currentItem = playlist.getItem(position);
					if (currentItem != null) {
						cacheService.cancelDownload(currentItem.url);
					}
				}
				break;
				}
			case 14:
			case 15: {
				playTrackAt(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
				}
			// Pause and stop are sent only when the service plays this playlist and
			// isOwned(position) holds.
			case 16: {
				if (audioService != null) {
					if ((playlist != null) && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isOwned(position))) {
						audioService.nextIndex = 0;
						audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
				}
			case 17: {
				if (audioService != null) {
					if ((playlist != null) && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isOwned(position))) {
						audioService.nextIndex = 0;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
				}
			// Seeks the playing track back to the start when it belongs to this playlist, and in
			// either case resets the cached size of the row's url to 0 when a cache service is
			// bound. The list is redrawn after any change.
			case 18: {
				if (audioService != null && playlist != null) {
					boolean notify = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isOwned(position)) {
						audioService.nextIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemSize(playlist.getTrackUrl(position), 0);
						}
						notify = true;
					} else if (cacheService != null) {
						cacheService.setItemSize(playlist.getTrackUrl(position), 0);
						notify = true;
					}
					if (notify) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
				}
			case 19: {
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(position);
					if (currentItem != null) {
						// Deletes the cached copy directly, or by intent when the cache service is
						// not bound.
						if (cacheService != null) {
							cacheService.deleteCache(currentItem.url);
						} else {
							Intent serviceIntent = new Intent("turtle.rnb.onlinemusic.in.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("turtle.rnb.onlinemusic.in.extra.FROM_URI", currentItem.url);
							startService(serviceIntent);
						}
					}
				}
				break;
				}
			default:
				return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	/**
	 * Dialog 2 shows track info in an inflated view kept in trackInfoView for onPrepareDialog, and
	 * closing it clears showingTrackInfo. Dialog 3 is an indeterminate progress dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).
					setTitle(R.string.track_info_dialog_title).
					setView(trackInfoView).
					setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int buttonId) {
							showingTrackInfo = false;
						}
					}).
					setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).
					create();
				break;
				}
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling stops the fetch and removes the dialog so it is created fresh
						// next time. This only happens while infoTask is set.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;
				}
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * For dialog 2, each section is filled from the trackInfo fields, and the heading, divider and
	 * text of any empty section are hidden. For dialog 3, the fetch that fits the pending item
	 * starts: a stream-info lookup for live streams, tags read through an asset descriptor for
	 * local assets, or a remote lookup for anything else.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		View item;
		TextView textView;
		switch (id) {
			case 2: {
				if (!showingTrackInfo || trackInfoView == null) break;
				textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				item = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (item != null) item.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (item != null) item.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				}
				item = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (item != null) item.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (item != null) item.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumText != null) albumText.setVisibility(View.GONE);
				}
				item = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (item != null) item.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (item != null) item.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearText != null) yearText.setVisibility(View.GONE);
				}
				item = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (item != null) item.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (item != null) item.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
				}
				item = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (item != null) item.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// Scrolling is posted so it runs after layout, which lets a restored
						// offset apply to the measured description text.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (item != null) item.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null) descriptionText.setVisibility(View.GONE);
				}
				break;
				}
			case 3: {
				final AudioItem audioItem = pendingItem;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						// A stream URL equal to lastBadUrl skips the network lookup and shows the
						// basic item info straight away.
						if (isNewBadUrl(audioItem.url)) {
							pendingItem = audioItem;
							ShoutcastInfoTask.Callback infoCallback = new ShoutcastInfoTask.Callback() {
								@Override
								public final void onResult(AudioResult result) {
									showTrackInfo(audioItem, result);
								}

								// A failed lookup (BAD_RESPONSE or IO_FAILED) keeps its URL, so the next lookup of
								// that stream is skipped.
								@Override
								public final void onStatus(String url, int code) {
									if (code == ShoutcastInfoTask.BAD_RESPONSE || code == ShoutcastInfoTask.IO_FAILED) {
										lastBadUrl = url;
									}
								}
							};
							ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(infoCallback);
							infoTask = shoutcastTask;
							shoutcastTask.execute(new String[]{audioItem.url});
						} else {
							showTrackInfo(audioItem, AudioResult.none());
						}
					} else {
						pendingItem = audioItem;
						InfoTask.Callback callback = new InfoTask.Callback() {
							@Override
							public final void onInfoLoaded(final TrackMetadata metadata) {
								// The dialog work is posted to the handler, and removing dialog 3
								// is posted again so that it runs after dialog 2 is shown.
								infoTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											String title = null;
											String album = null;
											String artist = null;
											String year = null;
											String description = null;
											if (metadata != null) {
												title = metadata.getTitle();
												album = metadata.getAlbum();
												artist = metadata.getArtist();
												year = metadata.getYear();
												description = metadata.getDescription();
											}
											// Missing metadata falls back to the playlist item's
											// title and description. Album, artist and year stay
											// null, so their sections are hidden.
											if (title == null || title.length() == 0) {
												title = audioItem.title;
											}
											if (description == null) {
												description = audioItem.description;
											}
											trackInfoTitle = title;
											trackInfoAlbum = album;
											trackInfoArtist = artist;
											trackInfoYear = year;
											trackInfoShoutcast = "";
											trackInfoDescription = description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(2);
											if (handler != null) {
												handler.post(new Runnable() {
													@Override
													public final void run() {
														removeDialog(3);
													}
												});
											}
										}
									});
								}
							}
						};
						if (audioItem.isLocalAsset()) {
							AssetHtmlTask localTask = new AssetHtmlTask(callback);
							infoTask = localTask;
							try {
								String path = audioItem.url;
								// Asset paths are relative to the playlist folder when one is set.
								// For example, folder "music" and url "a.mp3" open "music/a.mp3".
								String folder = playlist.folder;
								if (folder != null && !"".equals(folder)) {
									path = folder + "/" + path;
								}
								localTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							} catch (IOException e) {
								// If the asset cannot be opened, the dialog shows only the item
								// title and every other section is empty.
								e.printStackTrace();
								infoTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											trackInfoTitle = audioItem.title;
											trackInfoAlbum = "";
											trackInfoArtist = "";
											trackInfoYear = "";
											trackInfoShoutcast = "";
											trackInfoDescription = "";
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(2);
											if (handler != null) {
												handler.post(new Runnable() {
													@Override
													public final void run() {
														removeDialog(3);
													}
												});
											}
										}
									});
								}
							}
						} else {
							RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
							infoTask = remoteTask;
							remoteTask.execute(new String[]{audioItem.url});
						}
					}
				} else {
					// With no pending item, the progress dialog is simply removed.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public final void run() {
								removeDialog(3);
							}
						});
					}
				}
			}
		}
	}

	/**
	 * Applies the mode to the service and the local playlist, updates the icon, stores it under
	 * REPEAT_MODE and shows the optional toast. A null or empty notify shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String notify) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", repeatMode.name());
				ed.commit();
			}
		}
		if (notify != null && notify.length() > 0) {
			showToast(notify);
		}
	}

	/**
	 * Turning shuffle on reorders the local playlist and reloads the adapter. The service's
	 * playlist also gets the mode, and is reshuffled only when its tracks differ from the local
	 * ones or there is no local playlist.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String notify) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if ((playlist != null) ? (!servicePlaylist.hasSameTracks(playlist)) : true) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", shuffleMode.name());
				ed.commit();
			}
		}
		if (notify != null && notify.length() > 0) {
			showToast(notify);
		}
	}

	/**
	 * Ticks the submenu items that match the current modes each time the menu opens. An unexpected
	 * repeat mode falls back to the off item.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		SubMenu subMenu = null;
		if (item != null) {
			subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int shuffleId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = subMenu.findItem(shuffleId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						repeatId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						repeatId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				item = subMenu.findItem(repeatId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The label is left visible after stopping so the blink never ends with it hidden. Before the
	 * label has been looked up, nothing happens.
	 */
	private void stopTimeBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when playing is true and the
	 * service plays this playlist.
	 */
	private void updatePlayButtons(boolean playing) {
		boolean showPause = true;
		boolean isCurrentPlaylist = isPlayingCurrentPlaylist();
		if (!playing || !isCurrentPlaylist) {
			showPause = false;
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and uses primaryTint. SEQUENTIAL or any other value
	 * resets the drawable and uses secondaryTint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleButton.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * ONE_TRACK uses the single-repeat drawable. ONE_TRACK and ALL_TRACKS end with primaryTint,
	 * while OFF and other values use secondaryTint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (repeatMode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Caches the label the first time it is needed.
	 */
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * statusText follows the title even when the view is missing, so the title can be saved and
	 * compared with the no-track text.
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
	 * Reuses one Toast and changes its text for each new message.
	 */
	private void showToast(String message) {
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

	private boolean isNewBadUrl(String url) {
		// Returns false for null and for the value last stored in lastBadUrl.
		return (url != null && !url.equals(lastBadUrl));
	}

	/**
	 * Fills the info fields from the item and the stream result on the handler, then shows dialog
	 * 2. For a result other than none, the stream title is added below the item title after a
	 * blank line, and the stream section lists online status, current and total listeners, peak,
	 * maximum and bitrate. Artist, album and year are cleared.
	 */
	private void showTrackInfo(final AudioItem item, final AudioResult result) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					String shoutcast;
					if (result != null && result != AudioResult.none()) {
						String lineSeparator = System.getProperty("line.separator");
						trackInfoTitle = (result.getTitle().length() > 0) ? item.title + lineSeparator + lineSeparator + result.getTitle() : item.title;
						shoutcast = getString((result.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) +
							lineSeparator + getString(R.string.metadata_current_listeners, result.currentListeners, result.totalListeners) +
							lineSeparator + getString(R.string.metadata_peak_listeners, result.peakListeners) +
							lineSeparator + getString(R.string.metadata_max_listeners, result.maxListeners) +
							lineSeparator + getString(R.string.metadata_bitrate, result.bitrate);
					} else {
						trackInfoTitle = item.title;
						shoutcast = "";
					}
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadUrl(item.url);
				}
			});
		}
	}

	/**
	 * Records the request, then asks for WRITE_EXTERNAL_STORAGE, first showing a rationale dialog
	 * when the system suggests one. If the permission is already granted, the sound is set at once
	 * and the pending state cleared. A grant continues in onRequestPermissionsResult under the
	 * same request code.
	 */
	private void requestStoragePermission(int requestType, int position) {
		pendingPermissionRequest = requestType;
		pendingTrackIndex = position;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain why the permission is needed before asking again
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int buttonId) {
						switch (buttonId) {
							case DialogInterface.BUTTON_POSITIVE:
								// The stored pendingPermissionRequest is the requestType recorded
								// above, so the result comes back with the matching code.
								ActivityCompat.requestPermissions(Audio57052.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingPermissionRequest);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = PERMISSION_REQUEST_NONE;
								pendingTrackIndex = PERMISSION_REQUEST_NONE;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = PERMISSION_REQUEST_NONE;
						pendingTrackIndex = PERMISSION_REQUEST_NONE;
					}
				});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestType);
			}
		} else {
			switch (requestType) {
				case PERMISSION_REQUEST_RINGTONE:
					setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_REQUEST_NOTIFICATION:
					setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_REQUEST_ALARM:
					setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionRequest = PERMISSION_REQUEST_NONE;
			pendingTrackIndex = PERMISSION_REQUEST_NONE;
		}
	}

	/**
	 * Asks before opening the system write-settings screen for this package. The outcome arrives
	 * in onActivityResult under PERMISSION_REQUEST_SETTINGS, while cancel or the negative button
	 * drops the pending request.
	 */
	private void requestWriteSettings(int requestType, int position) {
		pendingPermissionRequest = requestType;
		pendingTrackIndex = position;
		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int buttonId) {
				switch (buttonId) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:turtle.rnb.onlinemusic.in"));
						startActivityForResult(intent, PERMISSION_REQUEST_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionRequest = PERMISSION_REQUEST_NONE;
						pendingTrackIndex = PERMISSION_REQUEST_NONE;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = PERMISSION_REQUEST_NONE;
				pendingTrackIndex = PERMISSION_REQUEST_NONE;
			}
		});
	}

	/**
	 * Both buttons share one listener, which tells them apart by button id.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onResponse, DialogInterface.OnCancelListener onCancel) {
		new android.support.v7.app.AlertDialog.Builder(this).
			setMessage(message).
			setPositiveButton(android.R.string.ok, onResponse).
			setNegativeButton(android.R.string.cancel, onResponse).
			setOnCancelListener(onCancel).
			create().
			show();
	}

	/**
	 * Any type other than the three RingtoneManager types throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	/**
	 * Checks the storage, the item, the stream type and, for ringtones, the phone before handing
	 * the item, its folder and the sound type to SetRingtoneService. Each failed check shows a
	 * toast and stops there.
	 */
	private void setRingtoneFromItem(int position, int ringtoneType) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem currentItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
			if (currentItem != null) {
				if (currentItem.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					return;
				}
				if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
				setRingtoneIntent.putExtra("turtle.rnb.onlinemusic.in.SetRingtoneService.AUDIO_ITEM", currentItem);
				setRingtoneIntent.putExtra("turtle.rnb.onlinemusic.in.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				setRingtoneIntent.putExtra("turtle.rnb.onlinemusic.in.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(setRingtoneIntent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}
}
