/*
 * Keeps a key-to-file map of downloaded audio (AudioCacheMap) for one current cache file, and
 * drives the services that download items and save or load that map, reacting to their results
 * through four local-broadcast receivers. A download raises activeDownloads and holds the service
 * in the foreground with a progress notification. Each finishing event for a pending or current
 * URL lowers the count, and at zero the map is saved if changed and the notification removed.
 * Saves and loads are guarded by savingFileName and loadingFileName, so only one request per file
 * name runs at a time. Maps are also kept in a static registry keyed by file name, which lets a
 * switched-away map be reused or merged, and every state change is republished as an
 * AudioCache.broadcast.* local broadcast.
 */
package turtle.rnb.onlinemusic.in;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reachable both by binding, which hands out this instance, and by command intents to
 * onStartCommand; both paths act on the one map held in cache.
 */
public class AudioCacheService extends Service implements AudioCacheOperations {
	
	/**
	 * Maps downloader events for a URI onto item states, outgoing broadcasts and the foreground
	 * count. An event is handled if it was tagged with the current cache file or if the current
	 * map already contains its URI. Otherwise only DOWNLOADED does anything, by forwarding the
	 * result to AudioCacheUpdater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			String fileName = intent.getStringExtra("turtle.rnb.onlinemusic.in.extra.AUDIO_CACHE_FILENAME");
			// The tag is compared with currentFileName when the event arrives, not when the
			// request was made. A download started under "a" whose event arrives after
			// switchToFile("b") gives false, and a missing tag also gives false.
			boolean isCurrent = (fileName != null && fileName.equals(currentFileName));
			
			if ("turtle.rnb.onlinemusic.in.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra("turtle.rnb.onlinemusic.in.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (isCurrent || cache.contains(uri)) {
						String path = intent.getStringExtra("turtle.rnb.onlinemusic.in.extra.TO_PATH");
						cache.setState(uri, CacheItem.CacheState.DOWNLOADING);
						// The URI is marked pending here without raising activeDownloads; only
						// download() raises that count, and the set ignores a second add of the
						// same URI.
						addPendingDownload(uri);
						broadcastDownloading(uri, path);
					}
				}
			}
			
			if ("turtle.rnb.onlinemusic.in.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String uri = intent.getStringExtra("turtle.rnb.onlinemusic.in.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (isCurrent || cache.contains(uri)) {
						String path = intent.getStringExtra("turtle.rnb.onlinemusic.in.extra.TO_PATH");
						cache.setDownloaded(uri, true);
						cache.setState(uri, CacheItem.CacheState.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra("turtle.rnb.onlinemusic.in.extra.AUTOPLAY", false);
						// A canceled PendingIntent throws CanceledException, which is swallowed,
						// so playback is simply skipped.
						if (autoplay) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("turtle.rnb.onlinemusic.in.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try { autoplayIntent.send(); }
								catch(PendingIntent.CanceledException e) { }
							}
						}
						// Taken before the URI is removed from pendingUrls, because isPending
						// reads that set; checked afterwards it would be false for every
						// non-current URI.
						boolean update = (isCurrent || isPending(uri));
						if (pendingUrls != null) {
							pendingUrls.remove(uri);
							// The set is dropped when empty so isPending stops at its null check;
							// addPendingDownload creates a new one on the next add.
							if (pendingUrls.isEmpty()) pendingUrls = null;
						}
						broadcastDownloaded(uri, path);
						if (update) {
							// Clamped at zero so an extra finishing event cannot drive the count
							// negative. With two downloads running the count goes 2, 1, 0, and
							// only the event that reaches zero saves a changed map and removes the
							// foreground notification.
							--activeDownloads;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfModified();										
								stopForeground(true);
							}
						}			
					}
					// Runs even when the block above also handled the URI. The request copies the
					// original extras first, then file name, KEY and PATH are set on top, so
					// AUTOPLAY and AUTOPLAY_INTENT travel along; AudioCacheUpdaterReceiver handles
					// its results.
					if (!isCurrent) {
						// File was downloaded to a cache that wasn't current at the time.
						String path = intent.getStringExtra("turtle.rnb.onlinemusic.in.extra.TO_PATH");
						// All three values must be non-empty, since the updater request names the
						// owning file, the key and the stored path.
						if (fileName != null && fileName.length() > 0 && uri != null && uri.length() > 0 && path != null && path.length() > 0) {
							Intent cacheIntent = new Intent("turtle.rnb.onlinemusic.in.AudioCacheUpdater.action.SET_DOWNLOADED",
									null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) cacheIntent.putExtras(intent.getExtras());
							cacheIntent.putExtra("turtle.rnb.onlinemusic.in.extra.AUDIO_CACHE_FILENAME", fileName);
							cacheIntent.putExtra("turtle.rnb.onlinemusic.in.extra.KEY", uri);
							cacheIntent.putExtra("turtle.rnb.onlinemusic.in.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, cacheIntent);
						}
					}
				}
			}
			
			if ("turtle.rnb.onlinemusic.in.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String uri = intent.getStringExtra("turtle.rnb.onlinemusic.in.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (isCurrent || cache.contains(uri)) {
						// Both byte counts default to 0 when the extra is absent and are narrowed
						// to int for setProgress.
						long current = intent.getLongExtra("turtle.rnb.onlinemusic.in.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("turtle.rnb.onlinemusic.in.extra.TOTAL_BYTES", 0);
						String path = intent.getStringExtra("turtle.rnb.onlinemusic.in.extra.TO_PATH");
						// Only the last path segment is shown: "/music/a/song.mp3" gives
						// "song.mp3". A path with only backslashes is split at the last one, a
						// path without separators is shown whole, and a null path leaves the text
						// empty.
						String file = "";
						if (path != null) {
							int pos = path.lastIndexOf('/');
							if (pos < 0) pos = path.lastIndexOf('\\');
							if (pos >= 0) {
								file = path.substring(pos + 1);
							} else {
								file = path;
							}
						}
						Notification notification = getNotificationBuilder()
								.setContentText(file)
								.setProgress((int)total, (int)current, false)
								.build();
						// Uses the same id as startForeground, so this replaces the foreground
						// notification rather than adding one; it changes no item state or count.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			
			if ("turtle.rnb.onlinemusic.in.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("turtle.rnb.onlinemusic.in.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (isCurrent || cache.contains(uri)) {
						cache.setState(uri, CacheItem.CacheState.CANCELLED);							
						// Unlike DOWNLOADED, the pending check can be made inline here, because
						// removal from pendingUrls happens only inside this block.
						if (isCurrent || isPending(uri)) {
							if (pendingUrls != null) {
								pendingUrls.remove(uri);
								if (pendingUrls.isEmpty()) pendingUrls = null;
							}
							--activeDownloads;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfModified();										
								stopForeground(true);
							}				
						}			
					}
				}
			}
			
			if ("turtle.rnb.onlinemusic.in.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("turtle.rnb.onlinemusic.in.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (isCurrent || cache.contains(uri)) {
						cache.setState(uri, CacheItem.CacheState.ERROR);
						String msg = intent.getStringExtra("turtle.rnb.onlinemusic.in.extra.ERROR_MESSAGE");
						// A non-empty downloader message is sent in the FILE extra of the error
						// broadcast; otherwise broadcastError sends an empty FILE.
						if (msg != null && msg.length() > 0) {
							Intent errorIntent = new Intent();
							errorIntent.setAction("turtle.rnb.onlinemusic.in.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra("turtle.rnb.onlinemusic.in.extra.FILE", msg);
							localBroadcastManager.sendBroadcast(errorIntent);
						} else {
							broadcastError();
						}
						if (isCurrent || isPending(uri)) {
							if (pendingUrls != null) {
								pendingUrls.remove(uri);
								if (pendingUrls.isEmpty()) pendingUrls = null;
							}
							--activeDownloads;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfModified();										
								stopForeground(true);
							}				
						}			
					}
				}
			}
		}
	}
	/**
	 * Receives results of the SET_DOWNLOADED requests forwarded for non-current caches. Only a
	 * result whose KEY is still pending lowers activeDownloads, with the same save-and-stop step
	 * used for downloader events.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("turtle.rnb.onlinemusic.in.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String uri = intent.getStringExtra("turtle.rnb.onlinemusic.in.extra.KEY");
				if (uri != null && uri.length() > 0) {
					String path = intent.getStringExtra("turtle.rnb.onlinemusic.in.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("turtle.rnb.onlinemusic.in.extra.AUTOPLAY", false);
					// The autoplay extras here are read from the updater's result broadcast, not
					// from the original download request.
					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("turtle.rnb.onlinemusic.in.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try { autoplayIntent.send(); }
							catch(PendingIntent.CanceledException e) { }
						}
					}
					// DOWNLOADED is broadcast in either branch; pending state only decides whether
					// the count is lowered. isPending being true guarantees pendingUrls is
					// non-null for the remove.
					if (isPending(uri)) {
						pendingUrls.remove(uri);
						if (pendingUrls.isEmpty()) pendingUrls = null;
						broadcastDownloaded(uri, path);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
					} else {
						broadcastDownloaded(uri, path);
					}
				}
			}
			// Cancelled and failed updates send no broadcast of their own; they only release the
			// pending slot and the count.
			if ("turtle.rnb.onlinemusic.in.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("turtle.rnb.onlinemusic.in.extra.KEY");
				if (uri != null && uri.length() > 0) {
					if (isPending(uri)) {
						pendingUrls.remove(uri);
						if (pendingUrls.isEmpty()) pendingUrls = null;
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
					}
				}
			}
			if ("turtle.rnb.onlinemusic.in.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("turtle.rnb.onlinemusic.in.extra.KEY");
				if (uri != null && uri.length() > 0) {
					if (isPending(uri)) {
						pendingUrls.remove(uri);
						if (pendingUrls.isEmpty()) pendingUrls = null;
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
					}
				}
			}
		}
	}
	/**
	 * Matches results against savingFileName, so a result for any other name is ignored. Every
	 * matching outcome clears the guard, which lets saveCache start another save of that name, and
	 * then starts any load waiting in pendingFileName.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("turtle.rnb.onlinemusic.in.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("turtle.rnb.onlinemusic.in.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					// Only a successful save moves lastSaveTime, so after a cancelled or failed
					// save isModified stays true and the next saveIfModified tries again.
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(fileName);
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			if ("turtle.rnb.onlinemusic.in.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("turtle.rnb.onlinemusic.in.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastCancelled(fileName);
	                savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			if ("turtle.rnb.onlinemusic.in.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("turtle.rnb.onlinemusic.in.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}
	/**
	 * Handles loader results for two kinds of request. Ordinary loads, started by loadCache, are
	 * matched through loadingFileName or currentFileName; merge loads, started by
	 * mergeAndDeleteCache, are flagged by MERGE_AND_DELETE.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("turtle.rnb.onlinemusic.in.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("turtle.rnb.onlinemusic.in.extra.FILENAME");
				if (fileName != null && fileName.length() > 0) {
					boolean mergeAndDelete = intent.getBooleanExtra("turtle.rnb.onlinemusic.in.extra.MERGE_AND_DELETE", false);
					boolean merged = false;
					if (mergeAndDelete) {
						// A merge load naming the current file is skipped, so the current map is
						// never merged into itself and its file is never deleted.
						if (fileName.length() > 0 && !fileName.equals(currentFileName)) {
						    // Proceeds only when the registry holds a map under the loaded name.
						    AudioCacheMap newCache = findCache(fileName);
						    if (newCache != null) {
						        // Rewired before the map becomes current, so its delete and status
						        // events reach this service.
						        newCache.deleteCallback = deleteCallback;
						        newCache.statusListener = statusCallback;
						        if (newCache != cache && cache != null) {
						        	newCache.merge(cache);
						        }
						        cache = newCache;
					            // Registered under currentFileName, so findCache(currentFileName)
					            // now returns the merged map; with an empty currentFileName
					            // registerCache does nothing.
					            registerCache(currentFileName, cache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the file is looked for before deleting.
                                File f = getFileStreamPath(fileName);
                                final String path = f.getAbsolutePath();
                                if (f.exists()) {
                                    // The result of deleting the merged cache file is ignored
                                    DeleteFileTask task = new DeleteFileTask(new DeleteFileTask.DeleteResultListener() {
                                        @Override
                                        public void onResult(boolean deleted) {
                                        }
                                    });
                                    task.execute(path);
                                }
                                // Persisted in SharedPreferences, so mergeAndDeleteCache refuses
                                // this name from now on, also after a restart.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName.length() > 0 && cacheMaps != null) {
                                	// Dropping the registry entry keeps findCache from returning
                                	// the map that was merged away.
                                	cacheMaps.remove(fileName);
                                }
						        merged = true;
						    }
						}
					} else {
						// A load result only takes effect if its file is still current, so a stale
						// result for a file switched away from is ignored. Its load guard is still
						// cleared, so that file can be loaded again.
						if (fileName.equals(currentFileName)) {
						    // Runs while loadingFileName still names this file. If switchCache
						    // finds no registered map and calls loadCache again, the guard blocks
						    // a second request; the guard is cleared only below, after this call.
						    switchCache(fileName, true);
							if (fileName.equals(pendingFileName)) {
								pendingFileName = "";
							}
							merged = true;
						} else if (fileName.equals(loadingFileName)) {
							loadingFileName = "";
						}
					}
					if (merged) {
						// Loaded or merged content counts as a change, so isModified becomes true
						// and the next saveIfModified writes it out.
						lastChangeTime = System.currentTimeMillis();
	                    broadcastLoaded(fileName);
	                    // Merge loads never set loadingFileName, so they leave it alone.
	                    if (!mergeAndDelete) {
	                        loadingFileName = "";
	                    }
					}
				}
			}
			// Only a cancel for the file named in loadingFileName is reported and releases the
			// guard.
			if ("turtle.rnb.onlinemusic.in.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("turtle.rnb.onlinemusic.in.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastCancelled(fileName);
                    loadingFileName = "";
				}
			}
			if ("turtle.rnb.onlinemusic.in.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent.getStringExtra("turtle.rnb.onlinemusic.in.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("turtle.rnb.onlinemusic.in.extra.MERGE_AND_DELETE", false);
				// A merge source that is missing is marked so it is not requested again. A missing
				// file for an ordinary load is reported as an error and releases the guard.
				// markNotFound ignores a null name.
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, fileName);
				} else {
					if (fileName != null && fileName.equals(loadingFileName)) {
						broadcastError();
	                    loadingFileName = "";
					}
				}
			}
			if ("turtle.rnb.onlinemusic.in.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("turtle.rnb.onlinemusic.in.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("turtle.rnb.onlinemusic.in.extra.MERGE_AND_DELETE", false);
				// Errors from merge loads are dropped without marking the file, so a later
				// mergeAndDeleteCache asks for it again.
				if (!mergeAndDelete) {
				    if (fileName != null && fileName.equals(loadingFileName)) {
					    broadcastError();
	                    loadingFileName = "";
				    }
				}
			}
		}
	}

    /**
     * Process-wide map from cache file name to its AudioCacheMap, shared by every instance of this
     * service and created on first registration.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Empty or null names are ignored; a null map removes the entry for the name, and any other
     * map replaces it.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0) return;
        if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps == null) return;
        if (cache != null) {
            cacheMaps.put(filename, cache);
        } else {
            cacheMaps.remove(filename);
        }
    }
    /**
     * Returns null for an empty name, before anything is registered, or when the name has no
     * entry.
     */
    public static AudioCacheMap findCache(String filename) {
        if (filename == null || filename.length() <= 0) return null;
        if (cacheMaps == null) return null;
        return cacheMaps.get(filename);
    }

	/**
	 * Stores a flag "notfound_" plus the name in this service's private preferences; apply()
	 * writes it in the background. Nothing in this class removes the flag.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename == null || filename.length() <= 0) return;
		SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
		}
	}
	/**
	 * False for an empty or null name and for any name never marked.
	 */
	private static boolean isNotFound(Context context, String filename) {
        boolean notFound = false;
		if (filename == null || filename.length() <= 0) return notFound;
		SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (preferences != null) {
            notFound = preferences.getBoolean("notfound_" + filename, false);
		}
		return notFound;
	}

	/**
	 * URLs with a download in flight, held as null rather than an empty set. Membership decides
	 * whether a finishing event for a non-current cache lowers activeDownloads.
	 */
	private Set<String> pendingUrls;
	/**
	 * Name of the save in progress, or empty when none; a second saveCache for the same name is
	 * dropped while it is set. It stays null until onCreate sets it, which matches no name.
	 */
	private String savingFileName;
	/**
	 * Name of the ordinary load in progress, or empty; loadCache refuses a second request for the
	 * same name while it is set.
	 */
	private String loadingFileName;
	/**
	 * File the current map belongs to, empty until a switch. Download and cancel requests are
	 * tagged with it so their events can be matched as current.
	 */
	private String currentFileName = "";
	/**
	 * A load to start once the running save finishes; cleared when that load starts or when its
	 * file is loaded.
	 */
	private String pendingFileName = "";
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Number of download() calls that went foreground and have not yet reached a finishing event;
     * at zero the foreground notification is removed.
     */
    private int activeDownloads;
	/**
	 * Wall-clock times of the last change and the last successful save, compared by isModified. A
	 * change at 1000 ms after a save at 900 ms counts as modified, and a save result at 1200 ms
	 * clears that.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
    /**
     * Set in onCreate; every broadcast from this class goes through it and so stays inside the app
     * process.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Receives the outcome of deletions made by the map itself; a failure becomes an error
     * broadcast with the path formatted into the unable_to_delete_file string.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
		@Override
		public void onDeleted(String key, String path, boolean status) {
			if (status) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
    };
    /**
     * Created with the instance, so the getters have a map before any file is chosen; onCreate
     * attaches statusCallback to it.
     */
    private AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), deleteCallback);

    /**
     * Optional listener told of each status change after it is broadcast; null means none.
     */
    private StatusListener externalListener;

    private StatusListener statusCallback = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status) {
			// Every status change marks the map as modified, which is what later lets
			// saveIfModified write it.
			lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (externalListener != null) externalListener.onStatusChanged(key, status);
        }
    };

    public AudioCacheService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder around this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Initialised before any download() call, which asks NetworkUtils whether a network is
        // available.
        NetworkUtils.init(getApplicationContext());
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Channels exist only from Android O, and the "audio_cache" id must exist before the
		// builder posts with it. The channel has low importance, is hidden on the lock screen, and
		// shows no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
        }
        // A map that was dropped or left as AudioCacheMap.EMPTY is replaced with a fresh one
        // before the listener is attached.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
	        cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), deleteCallback);
	    }
        cache.statusListener = statusCallback;
        // Each receiver is created and registered once. The filters list CATEGORY_DEFAULT, and a
        // filter matches an intent whose categories are all in the filter, so broadcasts with
        // DEFAULT or with no category both match.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("turtle.rnb.onlinemusic.in.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("turtle.rnb.onlinemusic.in.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("turtle.rnb.onlinemusic.in.FileDownloader.broadcast.PROGRESS");
            filter.addAction("turtle.rnb.onlinemusic.in.FileDownloader.broadcast.CANCELLED");
            filter.addAction("turtle.rnb.onlinemusic.in.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("turtle.rnb.onlinemusic.in.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("turtle.rnb.onlinemusic.in.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("turtle.rnb.onlinemusic.in.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, filter);
	            // The save and load guards are set to empty only once their receivers are
	            // registered to clear them again.
	            savingFileName = "";
        	}
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("turtle.rnb.onlinemusic.in.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("turtle.rnb.onlinemusic.in.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("turtle.rnb.onlinemusic.in.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("turtle.rnb.onlinemusic.in.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
	            loadingFileName = "";
        	}
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("turtle.rnb.onlinemusic.in.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("turtle.rnb.onlinemusic.in.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("turtle.rnb.onlinemusic.in.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
        	}
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no result arrives while teardown runs.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
		// Starts a save of the current file if the map changed since the last save; the save
		// result can no longer reach this instance.
		saveIfModified();
        // The map can outlive this instance in the static registry, so its callbacks are detached
        // from the destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;
        super.onDestroy();
    }
    @Override
    public void onLowMemory() {
    	super.onLowMemory();
    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
    	super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent cmdIntent, int flags, int startId) {
        // Dispatches on the intent action; START only brings the service up. Every path returns
        // START_NOT_STICKY, so the system does not recreate the service on its own after killing
        // it.
        String action = cmdIntent.getAction();

        if (action.equals("turtle.rnb.onlinemusic.in.AudioCache.action.START")) {
            return Service.START_NOT_STICKY;
        }
        if (action.equals("turtle.rnb.onlinemusic.in.AudioCache.action.SAVE_CACHE")) {
    		String fileName = cmdIntent.getStringExtra("turtle.rnb.onlinemusic.in.extra.FILENAME");
    		// With no FILENAME extra the current file is used; if both are empty, saveCache
    		// ignores the request.
    		if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
    			fileName = currentFileName;
            }
            boolean onlyIfChanged = cmdIntent.getBooleanExtra("turtle.rnb.onlinemusic.in.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED set, the save runs only when a change is newer than the last
			// successful save.
			if (!onlyIfChanged || isModified()) {
				queueSave(fileName);
			}
        }
        if (action.equals("turtle.rnb.onlinemusic.in.AudioCache.action.LOAD_CACHE")) {
    		String fileName = cmdIntent.getStringExtra("turtle.rnb.onlinemusic.in.extra.FILENAME");
			// Same fallback as for saving; loadCache then skips an empty name or one already
			// loading.
			if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
				fileName = currentFileName;
            }
    		loadCache(fileName);
    	}
        if (action.equals("turtle.rnb.onlinemusic.in.AudioCache.action.DOWNLOAD")) {
            String key = cmdIntent.getStringExtra("turtle.rnb.onlinemusic.in.extra.FROM_URI");
            boolean overwrite = cmdIntent.getBooleanExtra("turtle.rnb.onlinemusic.in.extra.OVERWRITE", false);
            boolean autoplay = cmdIntent.getBooleanExtra("turtle.rnb.onlinemusic.in.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = cmdIntent.getParcelableExtra("turtle.rnb.onlinemusic.in.extra.AUTOPLAY_INTENT");

            // A missing FROM_URI reaches download() as null and is refused there.
            download(key, overwrite, autoplay, autoplayIntent);
        }
        if (action.equals("turtle.rnb.onlinemusic.in.AudioCache.action.DELETE")) {
            String key = cmdIntent.getStringExtra("turtle.rnb.onlinemusic.in.extra.FROM_URI");
            deleteCache(key);
        }

        return Service.START_NOT_STICKY;
    }
   	/**
   	 * Returning true makes the system call onRebind for later clients instead of onBind.
   	 */
   	@Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * A map already in the registry is reused with its callbacks rewired, and it optionally
     * absorbs the previous current map. Otherwise a fresh map, which absorbs it likewise, is
     * registered and filled from the file. The LOADED result arrives asynchronously, after
     * currentFileName has been set at the end.
     */
    private void switchCache(String fileName, boolean merge) {
        AudioCacheMap newCache = findCache(fileName);
        if (newCache == null) {
            newCache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), deleteCallback);
            if (merge && cache != null) {
                newCache.merge(cache);
            }
            cache = newCache;
            cache.statusListener = statusCallback;
			registerCache(fileName, cache);
            // The map is registered before loading starts, so a loader result under this name
            // finds it in the registry.
            loadCache(fileName);
        } else {
            newCache.deleteCallback = deleteCallback;
            newCache.statusListener = statusCallback;
            if (merge && cache != null && newCache != cache) {
                newCache.merge(cache);
            }
            cache = newCache;
        }
        currentFileName = fileName;
    }
    /**
     * Only a QUEUED or DOWNLOADING item gets a cancel request. The request is tagged with
     * currentFileName, so its CANCELLED event is handled as current unless the file is switched
     * first.
     */
    public void cancelDownload(String key) {
        if (cache == null) return;
        if (key != null && key.length() > 0) {
            CacheItem.CacheState status = cache.getState(key);
            if (status == CacheItem.CacheState.QUEUED ||
                    status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("turtle.rnb.onlinemusic.in.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("turtle.rnb.onlinemusic.in.extra.FROM_URI", key);
                intent.putExtra("turtle.rnb.onlinemusic.in.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("turtle.rnb.onlinemusic.in.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever the key is cached, even when the stored path is empty or the file
     * deletion later fails; the deletion outcome arrives through broadcasts. If the file is
     * already gone, the item is just reset to not downloaded and READY, with no broadcast.
     */
    public boolean deleteCache(final String key) {
        if (cache != null && key != null && key.length() > 0
                && cache.isCached(key)) {
            final String path = cache.getFilePath(key);
            if (path != null && path.length() > 0) {
                File f = new File(path);
                if (f.exists()) {
                    // Deletion runs in DeleteFileTask, and the item is reset only after it reports
                    // success; a failure leaves the item as it was and broadcasts an error.
                    DeleteFileTask task = new DeleteFileTask(new DeleteFileTask.DeleteResultListener() {
                        @Override
                        public void onResult(boolean deleted) {
                            if (deleted) {
                                cache.setDownloaded(key, false);
                                cache.setState(key, CacheItem.CacheState.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    task.execute(path);
                } else {
                    cache.setDownloaded(key, false);
                    cache.setState(key, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    public String getCacheDirectoryIfNecessary() {
        // Empty when there is no map.
        if (cache == null) return "";
        return cache.getDirectory();
    }


    boolean isPending(String key) {
        // Null-safe: false for a null key or when nothing is pending.
        return pendingUrls != null && key != null && pendingUrls.contains(key);
    }

    private void addPendingDownload(String key) {
        // The set is created lazily, matching the null-when-empty rule kept by the receivers.
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(key);
    }
    private boolean isModified() {
    	return lastChangeTime > lastSaveTime;
    }
    private void saveIfModified() {
    	// Saves to currentFileName, so with no current file saveCache ignores the call even when
    	// the map is modified.
    	if (isModified()) {
    		saveCache(currentFileName, cache);
    	}
    }
    void loadCache(String fileName) {
        // Skips an empty name and a name already loading. loadingFileName is set before the loader
        // starts, so a repeat call in between is refused; results come back through
        // AudioCacheLoaderReceiver.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("turtle.rnb.onlinemusic.in.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);
            if (fileName.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }
    // Loads the given cache file to merge it into the current cache and delete it afterwards
    public void mergeAndDeleteCache(String fileName) {
        // Skips a file already marked not found and the current file. No loadingFileName guard is
        // set here; the MERGE_AND_DELETE flag is what routes the loader's results to the merge
        // path.
        if (fileName.length() > 0 && !isNotFound(this, fileName) && !fileName.equals(currentFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("turtle.rnb.onlinemusic.in.extra.FILENAME", fileName);
            intent.putExtra("turtle.rnb.onlinemusic.in.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }
    private void saveCache(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0 && cache != null) {
            // A save already running for the same name makes this call a no-op rather than
            // queueing a second save; a different name overwrites savingFileName.
            if (!fileName.equals(savingFileName)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
				// Registering first means findCache(fileName) returns this map while the save
				// runs.
				registerCache(fileName, cache);
                intent.putExtra("turtle.rnb.onlinemusic.in.extra.FILENAME", fileName);
				savingFileName = fileName;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    
    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused. Callers set content text and progress on the shared builder, so a
        // value stays until another call overwrites it.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void startForegroundNotification(Notification notification) {
        // Raised here and lowered only by finishing events in the receivers.
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    public boolean startDownload(String url) {
        return download(url, false, false, null);
    }
    public boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent playIntent) {
        // Checked before the null checks, so a pending URL returns true without a second request,
        // even when the map is gone.
        if (isPending(url)) return true;

        if (cache == null) return false;
        if (url == null || url.length() <= 0) return false;

        // A cached item whose file exists goes READY and ALREADY_IN_CACHE is broadcast; a cached
        // entry whose file is missing falls through and is downloaded again.
        if (!overwrite && cache.isCached(url)) {
            String filePath = cache.getFilePath(url);
            File f = new File(filePath);
            if (f.exists()) {
                cache.setState(url, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(url, filePath);
				return true;
            }
        }
        // Checked before entering the foreground, so a refused request does not raise
        // activeDownloads and returns false.
        if (!NetworkUtils.isNetworkAvailable()) return false;
        // Entered only for a download that will end in an event that lowers the count again.
        Notification staticNotification = getNotificationBuilder()
                .setContentText("")
                .build();
        startForegroundNotification(staticNotification);
        cache.setState(url, CacheItem.CacheState.QUEUED);

        // The cache directory is created if absent before a file path inside it is assigned to the
        // item.
        File cacheDir = new File(cache.getDirectory());
        cacheDir.mkdirs();
        String filePath = cache.createFilePath(url);
        cache.setFilePath(url, filePath);
        Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
        intent.putExtra("turtle.rnb.onlinemusic.in.extra.FROM_URI", url);
        intent.putExtra("turtle.rnb.onlinemusic.in.extra.TO_PATH", cache.getFilePath(url));
        intent.putExtra("turtle.rnb.onlinemusic.in.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("turtle.rnb.onlinemusic.in.extra.AUTOPLAY", autoplay);
        // Tags the request with the current file, so its events are recognised as current unless
        // the file is switched meanwhile.
        intent.putExtra("turtle.rnb.onlinemusic.in.extra.AUDIO_CACHE_FILENAME", currentFileName);
        intent.putExtra("turtle.rnb.onlinemusic.in.extra.TIMESTAMP", System.currentTimeMillis());
        if (playIntent != null) {
            intent.putExtra("turtle.rnb.onlinemusic.in.extra.AUTOPLAY_INTENT", playIntent);
        }
		// The downloader always receives OVERWRITE false; the overwrite argument only decides
		// whether the cached-file shortcut above is skipped.
		intent.putExtra("turtle.rnb.onlinemusic.in.extra.OVERWRITE", false);
        ArrayList<String> unacceptableTypes = new ArrayList<>();
        // Responses of type text/html are listed as unacceptable to the downloader.
        unacceptableTypes.add("text/html");
        intent.putStringArrayListExtra("turtle.rnb.onlinemusic.in.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

        startService(intent);
        // Marked pending so a repeated download() for the URL returns early.
        addPendingDownload(url);
        return true;
    }

	public void switchToFile(String fileName) {
    	// There are three cases: the current name does nothing; switching away from another named
    	// file queues a save of it and switches without merging; and switching from no named file
    	// merges the entries gathered so far into the new file's map. For example, with current ""
    	// holding two items, switching to "a" carries those items into "a". An empty name is
    	// ignored.
    	if (fileName.length() > 0) {
            if (cache != null) {
                if (fileName.equals(currentFileName)) {
                    // Already current, do nothing.
                } else if (currentFileName != null && currentFileName.length() > 0) {
                    saveCurrentCache();
                    switchCache(fileName, false);
                } else {
                    switchCache(fileName, true);
                }
            } else {
                switchCache(fileName, false);
			}
		}
	}
    private void saveCurrentCache() {
        // Registered under its name first, so switching back later finds this map in the registry
        // instead of loading it again.
        registerCache(currentFileName, cache);
        queueSave(currentFileName);
    }
    private void queueSave(String fileName) {
    	saveCache(fileName, cache);
    }
    
    public boolean containsItem(String key) {
        // These accessors forward to the current map and return neutral values (false,
        // CacheItem.empty(), "") when there is none.
        if (cache != null) {
            return cache.contains(key);
        }
        return false;
    }
    
    public CacheItem getItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }
    public void setItemSize(String key, int size) {
        if (cache != null) {
            cache.setSize(key, size);
        }
    }

    public String getFileName(String key) {
        if (cache != null) {
            return cache.getFileName(key);
        }
        return "";
    }

    public String getFilePath(String key) {
        if (cache != null) {
            return cache.getFilePath(key);
        }
        return "";
    }

    public boolean isCached(String key) {
        if (cache != null) {
            return cache.isCached(key);
        }
        return false;
    }
    public void updateItemStatus(String key, int availableBytes, CacheItem.CacheState status) {
        // Forwards the byte count and state to the map; ignored when there is no map.
        if (cache != null) {
            cache.update(key, availableBytes, status);
        }
    }

    
    private void broadcastStatusChange(String key, CacheItem.CacheState status) {
        // The state is sent by its enum name and the key in the FILE extra.
        Intent intent = new Intent();
		intent.setAction("turtle.rnb.onlinemusic.in.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra("turtle.rnb.onlinemusic.in.extra.STATUS", status.name());
    	intent.putExtra("turtle.rnb.onlinemusic.in.extra.FILE", key);
    	localBroadcastManager.sendBroadcast(intent);
	}
    private void broadcastAlreadyInCache(String key, String path) {
        // Sent by download() when the requested file is already on disk.
        Intent intent = new Intent();
		intent.setAction("turtle.rnb.onlinemusic.in.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra("turtle.rnb.onlinemusic.in.extra.FROM_URI", key);
    	intent.putExtra("turtle.rnb.onlinemusic.in.extra.TO_PATH", path);
    	localBroadcastManager.sendBroadcast(intent);
	}
    void broadcastDownloading(String key, String path) {
        Intent intent = new Intent();
		intent.setAction("turtle.rnb.onlinemusic.in.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra("turtle.rnb.onlinemusic.in.extra.FROM_URI", key);
    	intent.putExtra("turtle.rnb.onlinemusic.in.extra.TO_PATH", path);
    	localBroadcastManager.sendBroadcast(intent);
	}
    void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("turtle.rnb.onlinemusic.in.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("turtle.rnb.onlinemusic.in.extra.FROM_URI", key);
        intent.putExtra("turtle.rnb.onlinemusic.in.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
	}
    void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
		intent.setAction("turtle.rnb.onlinemusic.in.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra("turtle.rnb.onlinemusic.in.extra.FROM_URI", key);
    	intent.putExtra("turtle.rnb.onlinemusic.in.extra.TO_PATH", path);
    	localBroadcastManager.sendBroadcast(intent);
	}
	void broadcastSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction("turtle.rnb.onlinemusic.in.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("turtle.rnb.onlinemusic.in.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}
	void broadcastLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction("turtle.rnb.onlinemusic.in.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("turtle.rnb.onlinemusic.in.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}
	void broadcastCancelled(String fileName) {
		Intent intent = new Intent();
		intent.setAction("turtle.rnb.onlinemusic.in.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("turtle.rnb.onlinemusic.in.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}
	void broadcastErrorMessage(String uri, String msg) {
		// Carries both the message and the key, while broadcastError sends the same action with an
		// empty FILE and no message.
		Intent intent = new Intent();
		intent.setAction("turtle.rnb.onlinemusic.in.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("turtle.rnb.onlinemusic.in.extra.ERROR_MESSAGE", msg);
		intent.putExtra("turtle.rnb.onlinemusic.in.extra.FILE", uri);
		localBroadcastManager.sendBroadcast(intent);
	}
	void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("turtle.rnb.onlinemusic.in.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("turtle.rnb.onlinemusic.in.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}
	
	// Methods implement AudioCacheOperations
	
    @Override
    public void setItemState(String key, CacheItem.CacheState state) {
        // Ignored when the service holds no map.
        if (cache != null) {
            cache.setState(key, state);
        }
    }
    @Override
    public void setItemDownloaded(String key, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(key, downloaded);
        }
    }

	static int getDefaultCapacity() {
		// Capacity given to every map this service creates.
		return 1024;
	}
}
