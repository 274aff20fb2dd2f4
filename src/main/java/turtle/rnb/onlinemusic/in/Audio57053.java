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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
 * Acts as click listener for the control buttons and as row-click and row context-menu listener
 * for PlaylistAdapter, which receives this activity for all three roles in refreshPlaylistView.
 */
public class Audio57053 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean firstLaunch = true;
    /**
     * One checker shared by all instances of this activity; isParentReachable asks it with the
     * "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set only by onToolbarSwatchReady when it gets a colour other than -1, and used there as the
     * background of the music controls layout.
     */
    private int toolbarColor;
    /**
     * -1 marks the app name as unresolved; onCreate fills it from NameResolver.
     */
    int fallbackNameId = -1;

    /**
     * Last text given to setTrackTitle. It survives rotation through BUNDLE_STATUS_TEXT, and
     * updatePlaybackUi and the audio receiver compare it with the no_track string to decide
     * whether a shown title may be replaced or blanked.
     */
    private String statusText;

	/**
	 * Null until playerConnection reports the bound service, and set back to null in onDestroy;
	 * onServiceDisconnected only clears serviceBound and leaves this reference in place.
	 */
	private AudioService audioService;

	/** Service binder resources. **/
	private boolean serviceBound = false;
	/**
	 * Set when a bind is issued so onStart does not bind a second time while one is pending;
	 * onStop clears it together with serviceBound, and only once the connection has been made.
	 */
	private boolean bindRequested = false;
    private boolean cacheBound;

	/**
	 * While this is null, the download, delete and play-after-download actions fall back to
	 * sending intents to AudioCacheService instead of calling it directly.
	 */
	private AudioCacheService cacheService;
	private AudioCacheOperations cacheListener;

	/** Broadcast receivers. **/
	private AudioServiceReceiver audioReceiver;

	/**
	 * Cancelled and dropped in onStop, so a running sync pass ends once the screen is hidden.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * The three receivers are each created and registered in onStart only while their field is
	 * null, then unregistered and nulled in onStop, so each start-stop cycle registers every one
	 * of them once.
	 */
	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained near the top of onCreate, which runs before onStart registers the receivers through
     * it.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Found in onCreate and then used by many methods without a null check, so the audio_main
     * layout has to contain R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /** UI references when not playing. **/
	private SeekBar seekBar;
	/**
	 * Cached on first lookup; updatePlayButtons keeps exactly one of the play and pause buttons
	 * visible.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;

	/** Audio format references. **/
	private PlayerType playerType = PlayerType.STREAM;

	/** Toast for displaying session status. **/
	private Toast toast = null;

	/** Resources. **/
	private int activeColor = 0xdfffffff;
	/**
	 * Both colours start at the same value and are overwritten by applyColorTheme; the shuffle and
	 * repeat indicators use inactiveColor when their mode is off and activeColor when it is on.
	 */
	private int inactiveColor = 0xdfffffff;
    /**
     * Flipped on every blinker tick, so currentTimeView alternates between visible and invisible
     * while playback is paused.
     */
    private boolean blinkVisible = false;
	/**
	 * Started for the Paused state and stopped for the others; stopBlinking also forces the time
	 * view visible, so stopping never leaves it hidden halfway through a blink.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Without a time view the tick does nothing and blinkVisible keeps its value.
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

    // Options allowed in the track context menu and the options menu
	private boolean ringtoneAllowed = false;
	/**
	 * These flags are not changed anywhere in the class, so with these values onCreateContextMenu
	 * adds only the info and share entries, the sound-setting groups stay unreachable, and the
	 * options menu keeps its share action.
	 */
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareTrackAllowed = true;
	private boolean shareAllowed = true;

    /**
     * Created with the activity on the main thread, so runnables posted here from the info lookup
     * callbacks run on the main thread, where dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();

    // Rotation resources
    private int displayRotation = -1;

    // Use a specified playlist track on starting the playlist activity
    private int autoPlayTrack = -1;

    /**
     * -1 means no sound request is pending. Both fields outlive the settings and permission round
     * trips because those callbacks do not carry the track index.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /** Service connection. **/
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Adopts the service, refreshes the controls and resumes the paused blink, then reconciles
        // playlists: a service playlist for which isSameAs holds replaces the activity's own
        // instance, so both sides share one object, while an empty or missing service playlist is
        // replaced by the activity's. Every setPlaylist call in this class is followed by
        // resetting nextIndex to 0.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Get the service from the binder
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            // The blink starts here for a service that was already paused on this playlist when
            // the bind completed.
            if ((audioService != null) && isCurrentPlaylistActive()
                    && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }

            if ((playlist != null) && (audioService != null)) {
                // Compare the service playlist with the activity playlist
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // The service holds the same playlist - use its instance
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.nextIndex = 0;
                        audioService.setAutoPlay(false);
                        // Update the adapter, so the correct active track is shown
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        // The adapter is pointed at the shared instance as well, so the row drawn
                        // as active follows that instance's current index.
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service playlist is empty - use the activity playlist instead
                    audioService.setPlaylist(playlist);
                    audioService.nextIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Auto-play the specified track
                if (autoPlayTrack >= 0) {
                    // An explicit track from the "AutoPlayTrack" launch extra wins over
                    // startFromBeginning, and both are cleared so a later reconnect from onStart
                    // does not restart playback. Example: launched with AutoPlayTrack 3,
                    // playTrack(3) runs, autoPlayTrack becomes -1 and startFromBeginning false.
                    // This block is skipped while playlist is null; refreshPlaylistView then
                    // performs the auto-play once a loaded playlist arrives, and whichever of the
                    // two runs first consumes the flags.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startFromBeginning = false;
                } else if (startFromBeginning) {
                    playTrack(0);
                    startFromBeginning = false;
                }
            }

            // Update the indicator icons
            updateModeIcons();
        }

        // Only the flag is cleared; audioService keeps pointing at the old instance until
        // onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /** Cache service connection. **/
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // On each connection the service is first switched to "audio_cache.dat" and then asked to
        // merge and delete this activity's own "Audio57053_cache.dat", in that order.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.switchToFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio57053_cache.dat");
        }

        // Clears cacheBound and cacheListener but keeps cacheService, so later null checks on
        // cacheService still see the old instance.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheListener = null;
        }
    };

	/**
	 * Looked up on demand by the setters below; titleView is reset to null after starting a track
	 * and in onStop, so the next setTrackTitle finds the current view again.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;

  	/***********************************************
	 * Utilities
	 ***********************************************/
	private void applyColorTheme(int toolbarThemeColor) {
		// A value of -1 means no colour was given: activeColor then comes from the primary colour
		// of the toolbar_theme style, or keeps its previous value when that attribute is missing.
		// Example: onCreate passes -1, while onToolbarSwatchReady passes the toolbar text colour,
		// which may itself be -1.
		if (toolbarThemeColor == -1) {
			int attr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (attr != 0) {
				activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getStyle(this, attr));
			}
		} else {
			activeColor = toolbarThemeColor;
		}
		// inactiveColor starts equal to activeColor and is replaced by the theme's secondary
		// colour when toolbar_theme exists, so without that attribute the on and off indicator
		// states look alike.
		inactiveColor = activeColor;
		int attr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (attr != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getStyle(this, attr), activeColor);
		}

		// Play, pause, previous, next, title and both times take activeColor; the shuffle and
		// repeat indicators start with inactiveColor and are recoloured later by updateShuffleIcon
		// and updateRepeatIcon.
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

    /**
     * A layout without the time view makes this a silent no-op; once found, the view is cached for
     * later calls.
     */
    private void setCurrentTime(String str) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(str);
        }
    }

    /**
     * Builds the share text "title (album, artist, year) url", leaving out empty parts, inside the
     * listening_to string. Example: title "Song", no album, artist "Band", year "1999" and url
     * "a.mp3" with hasUrl true give "Song (Band, 1999) a.mp3". A track without a title falls back
     * to its url alone with no metadata, and a null item still yields the listening_to string
     * around an empty title.
     */
    private String formatTrackTitle(AudioItem item) {
        String title = "";
        if (item != null) {
            if (item.title != null) {
                title = item.title;
            }
            if (title.length() > 0) {
                // Add any metadata
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    // One bracket pair is added, and its comma-separated content starts with the
                    // first of album, artist and year that is present, so no leading comma
                    // appears.
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Add the track address
                if (item.hasUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
            } else {
                // Fall back on the stream address
                if (item.url != null && item.url.length() > 0) {
                    title = item.url;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**************************************************************************
     * Selected sound file management
     ***************************************************************************/
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons, so callers tell them apart by the which argument;
        // dismissing with back or a tap outside the dialog goes to cancelListener instead.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener)
                .create().show();
    }
    /**
     * First step of setting a sound when the app may not write system settings. The pending fields
     * are stored before the dialog opens because the settings screen result reaches
     * onActivityResult, which reads them to resume at applySoundWithPermission; any answer other
     * than OK, or cancelling, clears them.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        // Remember the request code and trackIndex
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Request the permission
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Start the settings activity for the app
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // Only reached on API level 23 or later, because canWriteSettings
                            // returns true below that and this method is called only when it
                            // returns false. The data uri names this app's package so the system
                            // screen opens on its own entry.
                            intent.setData(Uri.parse("package:turtle.rnb.onlinemusic.in"));
                            startActivityForResult(intent, REQUEST_ACTION_MANAGE_WRITE_SETTINGS);
                            break;
                        default:
                            // Reset the request code and track index
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    // Reset the request code and track index
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }
    /**
     * Second step of setting a sound, reached once WRITE_SETTINGS is available. The requestCode is
     * also the runtime permission request code, which is how onRequestPermissionsResult knows which
     * sound to set. When storage permission is already held, the service starts at once and the
     * pending fields are cleared here. Otherwise onRequestPermissionsResult clears them.
     */
    private void applySoundWithPermission(int requestCode, int trackIndex) {
        // Remember the request code and trackIndex
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Check if the permissions are currently granted
        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            // Permissions are not currently granted
            // If granting the permission was denied at some stage previously then show dialog asking for permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Storage write permission decides between starting the service now and a runtime
                // request whose answer arrives in onRequestPermissionsResult with requestCode. A
                // rationale dialog comes first when the system says one should be shown, and its
                // OK button requests the permission with pendingRequestCode, which holds this
                // call's requestCode.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the permission
                                ActivityCompat.requestPermissions(Audio57053.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            default:
                                // Reset the request code and track index
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Reset the request code and track index
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // Permissions have not been previously granted, so request the permission
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permissions are already granted
            switch (requestCode) {
                // The three request codes map to RingtoneManager types here; any other code starts
                // nothing, but the pending fields are still cleared below.
                case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Reset the request code and track index
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }
    /**
     * Validates before starting SetRingtoneService, in this order: storage is mounted, a playlist
     * exists, trackIndex is valid, the track is not a live stream, and a ringtone needs a device
     * with telephony. Each failed check shows a toast and returns. The service gets the track, the
     * playlist folder and the RingtoneManager type as extras. Example: a pending index of -1 that
     * isValidIndex rejects leaves audioItem null and shows error_could_not_get_selected_item.
     */
    private void startSetRingtoneService(int trackIndex, int type) {
        if (isStorageMounted()) {
            AudioItem audioItem = null;
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
            }
            if (playlist.isValidIndex(trackIndex)) {
                audioItem = playlist.getItem(trackIndex);
            }
            if (audioItem == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            if (audioItem.type.isLiveStream()) {
                String soundType = getSoundTypeLabel(type);
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundType), Toast.LENGTH_LONG).show();
                return;
            }
            if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("turtle.rnb.onlinemusic.in.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("turtle.rnb.onlinemusic.in.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("turtle.rnb.onlinemusic.in.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
        } else {
            String soundType = getSoundTypeLabel(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundType), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * A missing TelephonyManager counts as telephony; only a phone type of PHONE_TYPE_NONE reports
     * a device without it, which hides the ringtone entry and blocks setting ringtones.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    /**
     * Below API level 23 the write-settings permission is granted at install time, so the check
     * passes there without asking.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }
    /**
     * Maps a RingtoneManager type to its label for toasts; every caller here passes one of the
     * three handled types, and anything else throws IllegalArgumentException.
     */
    private String getSoundTypeLabel(int type) {
        String soundType;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                soundType = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundType = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundType = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return soundType;
    }

    /**
     * Like setCurrentTime, a silent no-op when the layout lacks the view, with the view cached
     * once found.
     */
    private void setTotalTime(String str) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(str);
        }
    }
    /**
     * Yields "audio_event", the lower-cased type name with an "_event" suffix.
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }
    /**
     * Title and type names reported to the superclass for analytics.
     */
    @Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio57053_activity_title);
	}
    @Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Selects trackNum in the activity playlist, hands that playlist to the service and sends it a
     * play intent carrying the index. The track is read from the adapter rather than the playlist.
     * Nothing is sent when the adapter or service is missing, although the selection has already
     * moved. When the service is not bound yet, the same intent is used to bind, and the UI
     * refresh is left to onServiceConnected.
     */
    private void playTrack(int trackNum) {
        // Update the playlist selected track
        Playlist playlist = this.playlist;
        if (playlist != null) {
            playlist.setCurrentIndex(trackNum);
        }

        // Get the selected track
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(trackNum) : null;

        // Update the audio service
        if ((audioItem != null) && (audioService != null)) {
            // The service receives this playlist and a reset nextIndex before the play intent,
            // so the index in the intent refers to this playlist.
            audioService.setPlaylist(playlist);
            audioService.nextIndex = 0;
            audioService.setAutoPlay(false);

            // Send an intent to play the track
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("turtle.rnb.onlinemusic.in.extra.TRACK_INDEX", trackNum);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            titleView = null;
            // bindService with BIND_AUTO_CREATE creates the service if needed and delivers
            // onServiceConnected later, so the method returns here instead of refreshing against
            // an unbound service.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
        // ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the screen in a fixed order: controls and listeners, the recycler and its layout
     * manager, restored dialog and menu state, launch-intent flags, then the playlist, because the
     * playlist step needs the recycler, the layout manager and startFromBeginning already set.
     * Colours are applied last, once the inflated controls exist.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the activity title
        setToolbarTitle(R.string.Audio57053_activity_title);

        // Lookup the playback controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The music_controls layout is inflated into the stub once; NO_ID keeps the id the
            // inflated layout declares instead of replacing it with another.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                // No controls to show, so hide the stub
                stub.setVisibility(View.GONE);
            }
        }

        // This activity listens to all six buttons and onClick dispatches on the view id; buttons
        // missing from the layout are skipped.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Set up the recycler view
        recyclerView.setHasFixedSize(true);

        // Add a layout manager to the recycler view
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		// Resolved once per instance; the share actions use it for the app name when a track
		// yields no text.
		if (fallbackNameId == -1) {
			fallbackNameId = NameResolver.resolveIndex(this);
		}

        boolean restoredTrackInfo = false;
        // A restored pendingItem means a track info lookup was in progress; restoredTrackInfo then
        // sets the playlist cache age to 0 below, as does a restored open info dialog.
        if (savedInstanceState != null) {
            // Restore the track info scan progress dialogue
            showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            lastBadUrl = savedInstanceState.getString(BUNDLE_LAST_BAD_URL);
            pendingItem = savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
            restoredTrackInfo = pendingItem != null;
            // Restored so a reopened DIALOG_INFO shows the same text without another lookup.
            infoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
            infoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
            infoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
            infoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
            infoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            infoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);

            // Restore the status text
            statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restore the menu state
            startProgressWhenReady = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);

            // Restore the playlist
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
        }

        // Check the intent for an auto-play playlist index
        boolean playingStreamFromNotification = false;
        // "AutoPlayTrack" picks a track to start once playlist and service are ready, and a true
        // "fromNotification" extra stops playback from starting at the first track.
        Intent startingIntent = getIntent();
        if (startingIntent != null) {
            autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            playingStreamFromNotification = startingIntent.getBooleanExtra("fromNotification", false);
        }
        // Only a fresh launch that is not from a notification plays from the first track. Example:
        // a rotation has a saved state and gives false, a launch with "fromNotification" true
        // gives false, and a plain first launch gives true.
        startFromBeginning = (savedInstanceState == null) && !playingStreamFromNotification;

        // Create the playlist
        if (!Audio57053_PlaylistManager.isLoadingOrExpanding(this)) {
            // Reached when the manager service is not already loading or expanding: expandable
            // playlists are requested from it, fixed ones are built here. Otherwise this instance
            // attaches to the running job and waits for its broadcast.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio57053_track_types, R.array.Audio57053_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Only use the cached file if there is no track info
                long maxAgeMillisecs = PLAYLIST_CACHE_MAX_AGE_MILLISECS;
                // 86400000 ms is one day, so a saved playlist file up to a day old may be reused,
                // while a maximum age of 0 is passed when an info dialog is open or a lookup was
                // restored.
                if (showingTrackInfo || restoredTrackInfo) {
                    maxAgeMillisecs = 0;
                }

                refreshPlaylist(maxAgeMillisecs);
            } else {
                // Create a playlist from the track arrays
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The fixed playlist comes straight from the four resource arrays under
                // PLAYLIST_SUBFOLDER, with the saved modes and the class name as id, the same id
                // expandPlaylist uses.
                expander.key = PLAYLIST_SUBFOLDER;
                Playlist.PlaylistExpander filledExpander = expander.withResources(this, R.array.Audio57053_track_files, R.array.Audio57053_track_titles, R.array.Audio57053_track_descriptions, R.array.Audio57053_track_types);
                filledExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                filledExpander.shuffleMode = getShuffleMode();
                filledExpander.repeatMode = getRepeatMode();
                filledExpander.playlistId = getClass().getName();

                playlist = filledExpander.build();
                // No manager broadcast follows this path, so the list and any auto-play are set up
                // at once.
                refreshPlaylistView();
            }
        } else {
            // Attach to the playlist loader if it's already running
            if (savedInstanceState == null) {
                // After a restart with saved state these flags were already restored above, so
                // they are recomputed only on a fresh launch.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio57053_track_types, R.array.Audio57053_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion in progress shows the refresh spinner, or queues it until the options
            // menu exists.
            if (Audio57053_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Set the volume control stream to music playback
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the advert frame layout
        AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

		// -1 asks applyColorTheme to take the colours from the theme; onToolbarSwatchReady may
		// apply them again later with a toolbar swatch.
		applyColorTheme(-1);
    }

    /**
     * Builds the managed dialogs. DIALOG_INFO inflates the track info view and keeps it in
     * trackInfoView for onPrepareDialog and onSaveInstanceState, and both its OK button and
     * cancelling clear showingTrackInfo. DIALOG_GETTING_INFO is an indeterminate progress dialog
     * whose work is started by onPrepareDialog each time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Close the dialog
                            showingTrackInfo = false;
                        }
                     })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            // Close the dialog
                            showingTrackInfo = false;
                        }
                     })
                    .create();
                break;
            }
            case DIALOG_GETTING_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and removes the
                // dialog, so the next showDialog builds it anew; with no running task nothing is
                // done.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Stop the download
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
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
     * The share action is shown in the action bar when allowed, and the refresh action is kept
     * only when needRefreshAction is set. refreshItem is recorded here so startRefreshSpinner can
     * animate it, and a spinner requested before the menu existed starts now.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Add the options
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareAllowed) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Starts an animation on the refresh button to show a download is in progress.
     * If the menu hasn't been created yet, the animation starts once it is.
    **/
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            // startProgressWhenReady is saved in instance state, so a spinner requested before a
            // rotation starts again when the new menu is created.
            startProgressWhenReady = true;
        }
    }

    /**
     * Stops the animation on the refresh button once the download is complete.
    **/
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // Cleared even without a menu item, which also cancels a start still waiting for the menu.
        startProgressWhenReady = false;
    }

    /**
     * The ad frame is loaded again once the superclass reports the delayed ad load.
     */
    @Override
	public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Load the advert frame layout
        AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    /**
     * Cancels any running info lookup and drops pendingItem and the service reference; when the
     * activity is being recreated, onSaveInstanceState has already stored pendingItem, so the new
     * instance can restart the lookup.
     */
    @Override
    public void onDestroy() {
        // Terminate any running AsyncTasks
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }
    /**
     * Items handled here return true; anything left unhandled, including repeat items without a
     * playlist, goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        switch (id) {
            // Scrolls the list to the current track, or tells the user there is none when no
            // current item exists.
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
                // The scroll position is saved before the expand request so the rebuilt list can
                // return to it through restoreScrollPosition.
                saveScrollPosition();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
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
            // The share text prefers what the service is playing: its title, unless empty or the
            // no_track placeholder, followed by the track url. Without a service track it falls
            // back to the selected playlist track, and if nothing gives text, to the app name.
            // Example: title "Tune" and url "a.mp3" give the listening_to text for "Tune", a
            // space, then "a.mp3".
            case R.id.share: {
                String message = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String currentTitle = audioService.getCurrentTitle();
                    if ((currentTitle != null) && (currentTitle.length() > 0)
                        && (!currentTitle.equals(getString(R.string.no_track)))) {
                        message = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if ((currentTrack != null) && currentTrack.hasUrl()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentTrack.url;
                    }
                }
                // Otherwise use the selected playlist track
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    message = formatTrackTitle(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, NameResolver.resolve(this, fallbackNameId));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                // Stop the current audio service
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Applies a shuffle mode everywhere it lives: the activity playlist, reshuffled for SHUFFLE
     * and pushed to the adapter, the service playlist, the indicator icon and the "PLAYLIST_MODE"
     * preference, then shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // Update the activity playlist
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Update the service playlist
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // A service playlist with the same tracks as the activity's, such as the shared
            // instance adopted in onServiceConnected, was already shuffled above and is not
            // shuffled a second time; a different playlist is shuffled on its own.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Compare the service playlist with the activity playlist
                boolean shuffle = true;
                if (playlist != null) {
                    shuffle = !servicePlaylist.hasSameTracks(playlist);
                }
                if (shuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        // Save the preference
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, and getShuffleMode reads this preference first, so
                // the new mode is what the next read returns.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }
    /**
     * SHUFFLE keeps the current drawable and tints it activeColor; SEQUENTIAL and any other value
     * reset the drawable and tint it inactiveColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * Null or empty messages show nothing; otherwise the single shared toast gets the new text.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    /**
     * Saves the list position and current track whenever the screen leaves the foreground;
     * retainingConfig is cleared here and set again by onRetainCustomNonConfigurationInstance
     * during a configuration change.
     */
    @Override
	public void onPause() {
	    super.onPause();
	    saveScrollPosition();

	    retainingConfig = false;
	}
    /**
     * Fills the dialogs each time they are shown. DIALOG_INFO copies the info fields into its
     * view, while DIALOG_GETTING_INFO starts the lookup for pendingItem, so every showDialog of it
     * begins a fresh lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_INFO) {
            // Update the track info dialog
            if (showingTrackInfo && (trackInfoView != null)) {
                // Each of the artist, album, year, stream and description sections shows its
                // heading, divider and text only when its field is non-empty, and hides all three
                // otherwise; the title falls back to track_has_no_title.
                TextView textView;
                View headingView;
                View lineView;
                boolean hasArtist;
                boolean hasAlbum;
                boolean hasYear;
                boolean hasShoutcast;
                boolean hasDescription;
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title = infoTitle;
                    if ((title == null) || (title.length() == 0)) {
                        title = getString(R.string.track_has_no_title);
                    }
                    textView.setText(title);
                }
                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                hasArtist = true;
                if ((infoArtist == null) || (infoArtist.length() == 0)) {
                    hasArtist = false;
                }
                // Update the artist info
                if (hasArtist) {
                    // Show the heading, line and text
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Hide the heading, line and text
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                hasAlbum = true;
                if ((infoAlbum == null) || (infoAlbum.length() == 0)) {
                    hasAlbum = false;
                }
                // Update the album info
                if (hasAlbum) {
                    // Show the heading, line and text
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Hide the heading, line and text
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                hasYear = true;
                if ((infoYear == null) || (infoYear.length() == 0)) {
                    hasYear = false;
                }
                // Update the year info
                if (hasYear) {
                    // Show the heading, line and text
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Hide the heading, line and text
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                hasShoutcast = true;
                if ((infoShoutcast == null) || (infoShoutcast.length() == 0)) {
                    hasShoutcast = false;
                }
                // Update the shoutcast info
                if (hasShoutcast) {
                    // Show the heading, line and text
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Hide the heading, line and text
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                hasDescription = true;
                if ((infoDescription == null) || (infoDescription.length() == 0)) {
                    hasDescription = false;
                }
                // Update the description info
                if (hasDescription) {
                    // Show the heading, line and text
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted because the ScrollView has no content height before
                        // layout, so scrolling at once would be lost; trackInfoScrollY comes from
                        // the saved state, or 0 for a new lookup.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the saved scroll position
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    // Hide the heading, line and text
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_INFO) {
            // Start the scan over again
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                // A live stream is queried for stream metadata only when its url differs from
                // lastBadUrl. The same url again shows the dialog with empty metadata.
                if (audioItem.type.isLiveStream()) {
                    // Retrieve track info for online streams
					if (isUrlChanged(audioItem.url)) {
						pendingItem = audioItem;
						// The stream lookup reports through TrackInfoDownloadCallback, which
						// receives this activity and the item.
						ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new TrackInfoDownloadCallback(this, audioItem));
						infoTask = shoutcastTask;
						shoutcastTask.execute(new String[]{audioItem.url});
						return;
                    }
					// Passing AudioResult.none() makes fillShoutcastInfo leave the stream section
					// empty and show the plain track title.
					showTrackInfo(audioItem, AudioResult.none());
					return;
                }
                pendingItem = audioItem;
                // Callback for file metadata. The dialog work is posted to handler, which runs it
                // on the main thread whichever thread calls onInfoLoaded.
                InfoTask.Callback listener = new InfoTask.Callback() {
                    @Override
                    public void onInfoLoaded(final TrackMetadata metadata) {
                        // Null metadata gives a null title, which falls back to the track title
                        // below, and empty album, artist and year, so those sections are hidden.
                        final String title = (metadata != null) ? metadata.getTitle() : null;
                        final String album = (metadata != null) ? metadata.getAlbum() : "";
                        final String artist = (metadata != null) ? metadata.getArtist() : "";
                        final String year = (metadata != null) ? metadata.getYear() : "";
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_GETTING_INFO);
                                    infoTitle = ((title != null) && (title.length() > 0)) ? title : audioItem.title;
                                    infoAlbum = album;
                                    infoArtist = artist;
                                    infoYear = year;
                                    // File metadata has no stream section, so it is emptied; the
                                    // description comes from the playlist track.
                                    infoShoutcast = "";
                                    infoDescription = audioItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_INFO);
                                }
                            });
                        }
                    }
                };
                // Bundled assets are opened as file descriptors under the playlist folder.
                // Example: folder "music" and url "a.mp3" open "music/a.mp3", while an empty or
                // null folder opens "a.mp3".
                if (audioItem.isLocalAsset()) {
                    // Retrieve track info for local assets
                    AssetHtmlTask assetTask = new AssetHtmlTask(listener);
                    infoTask = assetTask;
                    try {
                        String resPath = audioItem.url;
                        String assetPath = playlist.folder;
                        String path = ((assetPath != null) && (!"".equals(assetPath))) ? assetPath + "/" + resPath : resPath;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // When the asset cannot be opened, for example because it is missing, the
                        // lookup state is dropped and a TrackInfoRunnable for the item is posted
                        // instead.
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new TrackInfoRunnable(this, audioItem));
                        }
                        return;
                    }
                }
                // Retrieve track info for other files
                RemoteInfoTask fileTask = new RemoteInfoTask(listener);
                // Anything that is neither a live stream nor a bundled asset is read from its url
                // by RemoteInfoTask.
                infoTask = fileTask;
                fileTask.execute(new String[]{audioItem.url});
                return;
            }
            // A config change must have interrupted the update and caused the loss of the pending item
            if (handler != null) {
                // removeDialog is posted rather than called, so it runs after the show that
                // triggered this preparation has finished.
                handler.post(new Runnable() {
                	@Override
                	public final void run() {
                        removeDialog(DIALOG_GETTING_INFO);
                    }
                });
            }
        }
    }

    /**
     * Ticks the submenu items from the effective modes. Example: a saved REPEAT_MODE of
     * "ONE_TRACK" checks repeat_mode_single, and any mode without its own case checks the off
     * item.
     */
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        // Set the shuffle mode menu item check state
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null) {
                int id = R.id.shuffle_mode_off;
                switch (getShuffleMode()) {
                    case SHUFFLE:
                        id = R.id.shuffle_mode_on;
                        break;
                    case SEQUENTIAL:
                    default:
                        id = R.id.shuffle_mode_off;
                        break;
                }
                item = shuffleMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        // Set the repeat mode menu item check state
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null) {
                int id = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                item = repeatMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * Only the first grant result is read, since each request asks for one permission. The stored
     * pendingTrackIndex supplies the track because the callback carries only the code. The pending
     * fields are cleared afterwards in every case, including denial and codes passed on to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE: {
                // If the request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND: {
                // If the request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND: {
                // If the request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Reset the ringtone type and track index
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
    /**
     * Returning from the write-settings screen, the grant is judged by canWriteSettings rather
     * than resultCode. When granted and a request is pending, setting the sound continues with the
     * storage step; otherwise the pending fields are cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ACTION_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    applySoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    /**
     * On return to an expandable playlist the manager's last status decides: EXPANDED asks for a
     * new expansion, SAVED reloads the saved file with the one-day limit, and other states leave
     * the list as it is.
     */
    @Override
	protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            // Check if the playlist should be refreshed
            PlaylistStatus playlistStatus = Audio57053_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                refreshPlaylist(PLAYLIST_CACHE_MAX_AGE_MILLISECS);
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

    /**
     * Marks that the instance is being recreated for a configuration change; onPause clears the
     * mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys here pair with the reads in onCreate. The info text's scroll offset is taken live from
     * the dialog only while it is showing; otherwise no offset is saved and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save the track info scan progress dialogue
        if (pendingItem != null) {
            outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(BUNDLE_LAST_BAD_URL, lastBadUrl);
        outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(BUNDLE_TRACK_INFO_TITLE, infoTitle);
        outState.putString(BUNDLE_TRACK_INFO_ALBUM, infoAlbum);
        outState.putString(BUNDLE_TRACK_INFO_ARTIST, infoArtist);
        outState.putString(BUNDLE_TRACK_INFO_YEAR, infoYear);
        outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, infoShoutcast);
        outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, infoDescription);

        // Save the menu state
        outState.putBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefreshAction);

        // Save the playlist
        outState.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        // Save the status text
        outState.putString(BUNDLE_STATUS_TEXT, statusText);
    }
    /**
     * Binds the player service with a START intent and player type 0 only when it is neither bound
     * nor pending, binds the cache service every time, and registers the three receivers.
     * updatePlaybackUi then refreshes the controls before any connection reports in.
     */
    @Override
	public void onStart() {
	    super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

		if ((!serviceBound) && (!bindRequested)) {
            bindRequested = true;
            Intent intent = new Intent("turtle.rnb.onlinemusic.in.audio.action.START", null, this, AudioService.class);
            intent.putExtra("turtle.rnb.onlinemusic.in.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start because onStop unbinds it on every stop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Register for audio broadcasts
        if (audioReceiver == null) {
            // Local broadcasts stay inside this app's process, and these action names match the
            // ones AudioServiceReceiver compares against.
            IntentFilter filter = new IntentFilter("turtle.rnb.onlinemusic.in.broadcast.STATE_CHANGED");
            filter.addAction("turtle.rnb.onlinemusic.in.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("turtle.rnb.onlinemusic.in.broadcast.POSITION_CHANGED");
            filter.addAction("turtle.rnb.onlinemusic.in.broadcast.TRACK_CHANGED");
            filter.addAction("turtle.rnb.onlinemusic.in.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Register for ringtone broadcasts
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("turtle.rnb.onlinemusic.in.SetRingtoneService.RINGTONE_SET");
            filter.addAction("turtle.rnb.onlinemusic.in.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register for playlist manager broadcasts
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("turtle.rnb.onlinemusic.in.Audio57053.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("turtle.rnb.onlinemusic.in.Audio57053.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("turtle.rnb.onlinemusic.in.Audio57053.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("turtle.rnb.onlinemusic.in.Audio57053.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("turtle.rnb.onlinemusic.in.Audio57053.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }
    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the cache sync, unbinds both services, unregisters the receivers and drops cached views,
     * mirroring onStart.
     */
    @Override
	public void onStop() {
	    super.onStop();

        // Save the playlist if it might have changed
        if ((playlistExpandable)
                && (!Audio57053_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylistState();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

	    // Unbind the audio service
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            // bindRequested is reset only together with a completed bind, so a bind still in
            // flight keeps onStart from binding again.
            bindRequested = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;

        // Unregister the audio broadcast receiver
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Unregister the ringtone broadcast receiver
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister the playlist manager broadcast receiver
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Both views are looked up again after the next start, and progressUpdater stops
        // rescheduling once it sees the null seek bar.
        titleView = null;
        seekBar = null;

        stopRefreshSpinner();
	}
    /**
     * A primary colour of -1 means none and leaves the controls background alone; the text colour
     * is passed on, where -1 again means the theme colour.
     */
    @Override
	protected void onToolbarSwatchReady(int colorPrimary, int toolbarTextColor) {
        if (colorPrimary != -1) {
            toolbarColor = colorPrimary;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyColorTheme(toolbarTextColor);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    /**
     * Empty override: leaving the screen through Home runs nothing here and does not call the
     * superclass.
     */
    @Override
    protected void onUserLeaveHint() {
    }
    /**
     * Supplies the audio_main layout to the superclass.
     */
    @Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

    /**
     * Classes that may act as this screen's parent, read from the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Mirrors setShuffleMode for repeat: the service, the activity playlist, the indicator and the
     * "REPEAT_MODE" preference are updated, then the optional toast is shown; nothing is
     * reordered.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // Update the audio service playlist
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        // Update the activity playlist
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        // Save the preference
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }
    /**
     * OFF uses the plain repeat drawable with inactiveColor; ONE_TRACK uses the repeat-one
     * drawable and ALL_TRACKS the plain one, both ending tinted activeColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * Redraws both indicators from the effective modes, which come from the saved preferences
     * first.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }
    /**
     * Dispatches the control buttons by id. Play hands the activity playlist to the service and
     * starts its current track, or track 0 without a playlist; pause and stop send service
     * intents. Previous and next go through the service only when it holds this playlist, and
     * otherwise just move the list selection and redraw it.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.nextIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio57053.this, audioService.getClass());
                    intent.putExtra("turtle.rnb.onlinemusic.in.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("turtle.rnb.onlinemusic.in.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // isCurrentPlaylistActive also guarantees audioService is not null for the intent
                // below.
                if (isCurrentPlaylistActive()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between the two modes with a toast naming the new
                // state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Example:
                // a saved ONE_TRACK becomes ALL_TRACKS with the repeating_all_songs toast.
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
                }
            }
        }
    }
    /**
     * Each entry uses its group id for the action and the row position as item id, which
     * onContextItemSelected reads back; no entry is added without a playlist or for a position
     * isValidIndex rejects.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Set the context menu title to the song title
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);

                    // Add the menu items
                    menu.add(MENU_GROUP_SHOW_INFO, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // A ringtone entry also needs telephony, matching the check in
                // startSetRingtoneService.
                if (ringtoneAllowed && hasTelephony()) {
                    menu.add(MENU_GROUP_SET_AS_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    menu.add(MENU_GROUP_SET_AS_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(MENU_GROUP_SET_AS_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareTrackAllowed) {
                    menu.add(MENU_GROUP_SHARE_TRACK, position, 0, R.string.audio_context_menu_share);
                }
			}
        }
    }
    /**
     * Dispatches on the group id and treats the item id as the playlist position, matching how
     * onCreateContextMenu builds its entries. An item id of -1 carries no position, so such
     * items go to the superclass. Every group handled here returns true, even when its
     * preconditions fail and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            int id = item.getGroupId();
            switch (id) {
                // Set the selected track as a sound
                case MENU_GROUP_SET_AS_RINGTONE: {
                    // With write-settings access the request goes straight to the storage step;
                    // without it the settings screen comes first and onActivityResult resumes. The
                    // notification and alarm groups follow the same pattern.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            applySoundWithPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
                        }
                    }
                    break;
                }
                case MENU_GROUP_SET_AS_NOTIFICATION_SOUND: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            applySoundWithPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;
                }
                case MENU_GROUP_SET_AS_ALARM_SOUND: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            applySoundWithPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, position);
                        }
                    }
                    break;
                }
                case MENU_GROUP_SHOW_INFO: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // pendingItem is set before showDialog because onPrepareDialog for
                            // DIALOG_GETTING_INFO reads it to start the lookup.
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_INFO);
                        }
                    }
                    break;
                }
                case MENU_GROUP_SHARE_TRACK: {
                    if (shareTrackAllowed) {
                        String trackTitle = "";
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                trackTitle = formatTrackTitle(audioItem);
                                if (0 == trackTitle.length()) {
                                    trackTitle = getString(R.string.listening_to, NameResolver.resolve(this, fallbackNameId));
                                }
                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                }
                // Builds a play intent for this track, with its playlist id, the manager action
                // prefix and title, plus a pending intent that reloads the saved playlist, and
                // hands it to the cache service together with the track url. Only downloadable
                // tracks that are not live streams qualify.
                case MENU_GROUP_PLAY_AUDIO_ITEM: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Create a pending play intent for the specific track
                            int requestCode = IdGenerator.next();
                            // Each PendingIntent here gets its own request code from IdGenerator,
                            // since pending intents differing only in extras would otherwise match
                            // an existing one and keep its old extras.
                            Playlist currentPlaylist = playlist;
                            String trackTitle = audioItem.title;
                            Intent playIntent = new Intent("turtle.rnb.onlinemusic.in.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("turtle.rnb.onlinemusic.in.extra.TRACK_INDEX", position);
                            playIntent.putExtra("turtle.rnb.onlinemusic.in.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("turtle.rnb.onlinemusic.in.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("turtle.rnb.onlinemusic.in.extra.PLAYLIST_MANAGER_PREFIX", Audio57053_PlaylistManager.getActionPrefix());
                            if ((trackTitle != null) && !trackTitle.isEmpty()) {
                                playIntent.putExtra("turtle.rnb.onlinemusic.in.extra.TITLE", trackTitle);
                            }
                            Intent loadIntent = Audio57053_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            playIntent.putExtra("turtle.rnb.onlinemusic.in.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                            if (pendingIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request goes as a DOWNLOAD intent with the autoplay flag and the
                                // pending intent as extras.
                                if (cacheService != null) {
                                    // Download and cache the network stream, and execute the pending intent afterwards
                                    cacheService.download(audioItem.url, false, true, pendingIntent);
                                } else {
                                    // Send an intent to the cache service requesting the download
                                    Intent cacheIntent = new Intent("turtle.rnb.onlinemusic.in.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("turtle.rnb.onlinemusic.in.extra.FROM_URI", audioItem.url);
                                    cacheIntent.putExtra("turtle.rnb.onlinemusic.in.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("turtle.rnb.onlinemusic.in.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheIntent);
                                }
                                getEventKey();
                                getActivityTitleForAnalytics();
                            } else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // A plain download with no autoplay, again made directly or by intent, and only
                // for downloadable tracks that are not live streams.
                case MENU_GROUP_DOWNLOAD_AUDIO: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                // Start a download through the service
                                cacheService.startDownload(audioItem.url);
                            } else {
                                // Send an intent to the cache service requesting the download
                                Intent intent = new Intent("turtle.rnb.onlinemusic.in.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("turtle.rnb.onlinemusic.in.extra.FROM_URI", audioItem.url);
                                intent.putExtra("turtle.rnb.onlinemusic.in.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Needs the bound cache service; cancelDownload is called with the track url.
                case MENU_GROUP_CLEAR_CACHED_AUDIO: {
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                }
                // Both play groups start the track the same way a row click does.
                case MENU_GROUP_PLAY_ITEM:
                case MENU_GROUP_PLAY_TRACK: {
                    playTrack(position);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop act only when the service holds this playlist and isOwned accepts
                // the position; otherwise the item is consumed without effect.
                case MENU_GROUP_PAUSE: {
                    if ((audioService != null) && (playlist != null)
                            && (playlist.isSameAs(audioService.getPlaylist()))
                            && (playlist.isOwned(position))) {
                        audioService.nextIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case MENU_GROUP_STOP: {
                    if ((audioService != null) && (playlist != null)
                            && (playlist.isSameAs(audioService.getPlaylist()))
                            && (playlist.isOwned(position))) {
                        audioService.nextIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // Resets the stored position for a track. Example: when the service holds this
                // playlist and isOwned accepts the position, the playing track is rewound with
                // seekTo(0) and its cache size set to 0; otherwise only the cache size is reset,
                // and only with a bound cache service. The list is redrawn when either happened.
                case MENU_GROUP_RESET_POSITION: {
                    if ((audioService != null) && (playlist != null)) {
                        boolean changed = false;
                        if ((playlist.isSameAs(audioService.getPlaylist()))
                                && (playlist.isOwned(position))) {
                            audioService.nextIndex = 0;
                            audioService.setAutoPlay(false);
                            // Rewind the playing track
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getTrackUrl(position), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            // Clear the stored position for the item
                            cacheService.setItemSize(playlist.getTrackUrl(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            // Force the list view to update the player view
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached copy, directly or by a DELETE intent when the cache service
                // is not bound.
                case MENU_GROUP_DELETE_AUDIO_ITEM: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(audioItem.url);
                            } else {
                                // Send an intent to the cache service requesting the deletion
                                Intent intent = new Intent("turtle.rnb.onlinemusic.in.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("turtle.rnb.onlinemusic.in.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * A named preferences file holds the shuffle and repeat modes, apart from getPreferences,
     * which saveScrollPosition uses for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("turtle.rnb.onlinemusic.in.AudioActivity", MODE_PRIVATE);
    }
    /**
     * Returns OFF when nothing is saved and null only when no preferences object is available; a
     * saved string that names no RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }
    /**
     * The saved preference wins; the playlist, then the service, then OFF are used only when
     * loadRepeatMode returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if ((audioService != null)) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    /**
     * Same as loadRepeatMode, with SEQUENTIAL as the default under "PLAYLIST_MODE".
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }
    /**
     * Same order as getRepeatMode: preference, playlist, service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if ((audioService != null)) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /** Playlist manager requests **/
    private void refreshPlaylist(long maxAgeMillisecs) {
        // Asks the manager to load the saved playlist file with the given maximum age; the answer
        // comes back as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
        Intent intent = new Intent("turtle.rnb.onlinemusic.in.Audio57053.PlaylistManager.action.LOAD", null, this,
                Audio57053_PlaylistManager.class);
        intent.putExtra("turtle.rnb.onlinemusic.in.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("turtle.rnb.onlinemusic.in.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Gives the manager a playlist carrying the subfolder, modes and class-name id, and sends it
     * the four resource array ids to expand from, with saving afterwards requested. The refresh
     * spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("turtle.rnb.onlinemusic.in.Audio57053.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio57053_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = PLAYLIST_SUBFOLDER;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        // setPlaylist happens before startService, so the playlist is in place when the EXPAND
        // request is sent.
        Audio57053_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("turtle.rnb.onlinemusic.in.PlaylistManager.extra.FILES_RES_ID", R.array.Audio57053_track_files);
        intent.putExtra("turtle.rnb.onlinemusic.in.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio57053_track_titles);
        intent.putExtra("turtle.rnb.onlinemusic.in.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio57053_track_descriptions);
        intent.putExtra("turtle.rnb.onlinemusic.in.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio57053_track_types);
        intent.putExtra("turtle.rnb.onlinemusic.in.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("turtle.rnb.onlinemusic.in.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Hands the activity playlist to the manager first, then sends SAVE with the playlist file
     * name.
     */
    private void savePlaylistState() {
        Intent intent = new Intent("turtle.rnb.onlinemusic.in.Audio57053.PlaylistManager.action.SAVE", null, this,
                Audio57053_PlaylistManager.class);
        intent.putExtra("turtle.rnb.onlinemusic.in.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio57053_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /** Hands the given playlist to the audio service, keeping the service's current track selected. **/
    private void syncServicePlaylist(Playlist newPlaylist) {
        // A null service or playlist skips the whole hand-over; with no service playlist the new
        // one goes over as is.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service's playlist does not match the activity's, its current track
                // must be found again in the new list; a service playlist that isSameAs rejects
                // stays with the service untouched.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Look for the matching audio item in the current track index
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's current index is kept when it still points at the service's
                    // current item; otherwise the item is searched by identity, then by url.
                    // Example: service index -1 with its current item at position 6 of the new
                    // list gives trackIndex 6, which becomes the new current index.
                    if ((trackIndex == -1) || (!AudioItem.isSameItem(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))) {
                        // Look for the matching audio item in the service instance
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            trackIndex = newPlaylist.indexOf(audioItem);
                            // Look for the matching audio item stream in the playlist
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUrl(audioItem.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // Select the current track
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The playback state is copied so the new playlist carries the service's playing
                // or paused state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.nextIndex = 0;
        }
    }

    /** Playlist UI **/
	private void refreshPlaylistView() {
        // Creates the adapter on first use with this activity as click, item-click and
        // context-menu listener, or swaps its playlist later, then restores the scroll position.
        // Auto-play starts only when the service is stopped, or paused on another playlist, yet
        // both flags are cleared either way. Example: a service paused on this same playlist plays
        // nothing.
        if (recyclerView == null) {
			return;
		}
        if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio57053));
		} else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();

        if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean servicePlaylistActive = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && (!servicePlaylistActive))) {
					playTrack(autoPlayTrack);
				}
                autoPlayTrack = -1;
                startFromBeginning = false;
			} else if (startFromBeginning) {
				boolean servicePlaylistActive = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && (!servicePlaylistActive)))  {
					playTrack(0);
				}
                startFromBeginning = false;
			}
		}
	}

    /**
     * Records the first fully visible row, or 0 when none is, plus the playback state and current
     * index when a playlist exists.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            // Remember which track is playing
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls back to the saved row, or row 0 when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * True only when a service is present and holds a playlist for which isSameAs with the
     * activity playlist holds.
     */
    private boolean isCurrentPlaylistActive() {
        return (audioService != null)
                && (playlist != null)
                && (playlist.isSameAs(audioService.getPlaylist()));
    }
    /**
     * External storage must be mounted with read and write access for a sound to be set.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    /**
     * A null url counts as unchanged. Example: with lastBadUrl null, any non-null url counts as
     * changed.
     */
    private boolean isUrlChanged(String url) {
        return (url != null) && !url.equals(lastBadUrl);
    }
    /**
     * The file path is resolved by the cache service, so nothing is found without it or for an
     * empty name.
     */
    private boolean isCachedFileExisting(String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getFilePath(fileName)).exists();
    }
    /**
     * statusText is recorded even when the title view is missing, so the text still survives
     * rotation.
     */
    private void setTrackTitle(String str) {
        statusText = str;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(str);
        }
    }

    /** Fills the track info fields from the track and its stream metadata. **/
    private void fillShoutcastInfo(AudioItem audioItem, AudioResult info) {
        // Stream metadata goes into the title and the shoutcast section, and artist, album and
        // year are always cleared. The none() check compares references, so only that instance
        // counts as no metadata. Example: title "Radio" with song "Tune" becomes "Radio", two line
        // separators, then "Tune".
        String shoutcastText;
        if ((info != null) && (info != AudioResult.none())) {
            String separator = System.getProperty("line.separator");
            infoTitle = (info.getTitle().length() > 0)
                    ? audioItem.title + separator + separator + info.getTitle() : audioItem.title;
            // The stream section is five lines: status, current and total listeners, peak, maximum
            // and bitrate, each from its own string resource.
            shoutcastText = getString(info.online != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + separator
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.totalListeners) + separator
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + separator
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + separator
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            infoTitle = audioItem.title;
            shoutcastText = "";
        }
        infoShoutcast = shoutcastText;
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = audioItem.description;
    }

    /**
     * Clears the lookup state at once, then on the main thread removes the progress dialog, fills
     * the fields and opens DIALOG_INFO scrolled to the top.
     */
    void showTrackInfo(final AudioItem audioItem, final AudioResult info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_INFO);
                    fillShoutcastInfo(audioItem, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_INFO);
                    isUrlChanged(audioItem.url);
                }
            });
        }
    }

    /** Forgets the finished track info lookup and its item. **/
    void clearTrackInfoRequest() {
        infoTask = null;
        pendingItem = null;
    }

    /** The track info text is shown from its top. **/
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Refreshes the controls from the service. When it holds this playlist the seek bar is enabled
     * and set from duration and position, the title filled if still empty, the one-second loop
     * started while playing, and a seek listener installed. Otherwise everything returns to its
     * idle state. A missing seek bar skips all of it.
     */
    private void updatePlaybackUi() {
        // Lookup the playback controls
        seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isCurrentPlaylistActive()) {
				seekBar.setEnabled(true);
				// Configure the UI based on the player state
                if (audioService.hasTrack()) {
					// Update the progress and status text
					seekBar.setMax(audioService.getDuration());
					// The service title is taken only when no title view is cached, no text is set
					// or the text is the no_track placeholder, so stream text already shown stays.
					if ((titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle(audioService.getCurrentTitle());
					}
					int currentPosition = audioService.getPosition();
					// A position of -1 is shown as 0:00 with the bar at zero.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormat.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1) {
                        setTotalTime(TimeFormat.format(totalDuration));
					} else {
						setTotalTime("0:00");
					}
                    if (audioService.isPlaying()) {
                        // progressUpdater reschedules itself every 1000 ms while playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
				} else {
					seekBar.setProgress(0);
                }

				// Set the on seek bar change listener
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only while this playlist is active; the time
						// label follows the drag either way.
						if ((fromUser) && (audioService != null)) {
							// Only apply the progress change if the current playlist is still active
							if (isCurrentPlaylistActive()) {
                                audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormat.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayButtons(audioService.isPlaying());
				return;
			}
			// Set the playback UI to its initial state
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayButtons(false);
			setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
		}
	}

    /**
     * The pause button shows only while playing this playlist; any other case shows play.
     */
    private void updatePlayButtons(boolean playing) {
        if (playing && isCurrentPlaylistActive()) {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Returns the seek bar and elapsed time to zero without touching the total time.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }
    /**
     * Does nothing until currentTimeView has been looked up; otherwise the blink stops with the
     * view visible.
     */
    private void stopBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /** Progress handler **/
    private Runnable progressUpdater = new Runnable() {
        // Runs on the main thread each second, updating progress and elapsed time, and stops
        // rescheduling once the service stops playing or the seek bar is gone.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // Get the current position
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }

                    // Update and loop again
                    if (audioService.isPlaying()) {
        	            seekBar.postDelayed(progressUpdater, 1000L);
    	            }
            	}
            }
        }
    };

	/**
	 * These fields hold the track info dialog's content and survive rotation through the BUNDLE_
	 * keys below.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;

	/**
	 * Track whose info lookup is running; set before DIALOG_GETTING_INFO is shown and cleared when
	 * the lookup finishes or is cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * Running lookup, kept so cancelling the progress dialog or destroying the activity can cancel
	 * it.
	 */
	InfoTask infoTask;
    /**
     * volatile makes the latest write from any thread visible to isUrlChanged; the value survives
     * rotation under BUNDLE_LAST_BAD_URL.
     */
    volatile String lastBadUrl;
	/**
	 * Vertical offset of the info text; reset to 0 for each new lookup and restored after
	 * rotation.
	 */
	int trackInfoScrollY;

	// Keys passed to persist the dialog state
	static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	/**
	 * Each key pairs one put in onSaveInstanceState with one read in onCreate, so a renamed key
	 * must change in both.
	 */
	static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
	static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	static final String BUNDLE_LAST_BAD_URL = "LastBad7Html";
	static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
	static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
	static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	static final String BUNDLE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	static final String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	static final String BUNDLE_STATUS_TEXT = "StatusText";

	// Menu groups
	static final int MENU_GROUP_SET_AS_RINGTONE = 1;
	/**
	 * Group ids given to menu.add and matched in onContextItemSelected, where the item id carries
	 * the position; they only need to differ from each other. The first three share values with
	 * the permission request codes without any link between them.
	 */
	static final int MENU_GROUP_SET_AS_NOTIFICATION_SOUND = 2;
	static final int MENU_GROUP_SET_AS_ALARM_SOUND = 3;
    static final int MENU_GROUP_SHARE_TRACK = 4;
    static final int MENU_GROUP_SHOW_INFO = 6;
    static final int MENU_GROUP_PLAY_AUDIO_ITEM = 11;
    static final int MENU_GROUP_DOWNLOAD_AUDIO = 12;
    static final int MENU_GROUP_CLEAR_CACHED_AUDIO = 13;
	static final int MENU_GROUP_PLAY_ITEM = 14;
	static final int MENU_GROUP_PLAY_TRACK = 15;
	static final int MENU_GROUP_PAUSE = 16;
	static final int MENU_GROUP_STOP = 17;
	static final int MENU_GROUP_RESET_POSITION = 18;
    static final int MENU_GROUP_DELETE_AUDIO_ITEM = 19;

	/**
	 * Both flags survive rotation: startProgressWhenReady records a spinner start waiting for the
	 * menu, and needRefreshAction decides whether the refresh action is kept.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;

    // Set the playlist root path
    private static final String PLAYLIST_SUBFOLDER = "Audio57053/playlist_2";
    /**
     * The same file name goes with every LOAD, EXPAND and SAVE request and with the load intent
     * built for play-after-download.
     */
    private static final String PLAYLIST_FILENAME = "Audio57053_playlist.json";
    /**
     * 86,400,000 ms is 24 hours, the oldest saved playlist file that onCreate and onRestart pass
     * as acceptable.
     */
    private static final long PLAYLIST_CACHE_MAX_AGE_MILLISECS = 86400000L;
    /**
     * Request code for the write-settings screen, checked in onActivityResult; it differs from the
     * permission codes 1 to 3.
     */
    private static final int REQUEST_ACTION_MANAGE_WRITE_SETTINGS = 50;

	/**
	 * Replaced on PLAYLIST_LOADED and PLAYLIST_EXPANDED and, in onServiceConnected, by the
	 * service's own instance, so it may be shared with the service.
	 */
	private Playlist playlist;

	/**
	 * True when the track arrays are expanded through the manager; saved across rotation and read
	 * by onStop and onRestart to decide on manager requests.
	 */
	private boolean playlistExpandable;

	// Track whether to start playing from the beginning
	private boolean startFromBeginning;

	private boolean retainingConfig;

    /**
     * Null until the options menu is created, and also when the refresh action is removed.
     */
    private MenuItem refreshItem;

    /* Request permission to set the ringtone */
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    /**
     * These codes serve as runtime permission request codes and as the stored pendingRequestCode; they
     * are not RingtoneManager types.
     */
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND = 3;

    // Dialog ids
    static final int DIALOG_INFO = 2;
    /**
     * Showing DIALOG_GETTING_INFO runs onPrepareDialog, which starts a lookup, so each show begins
     * a new one.
     */
    static final int DIALOG_GETTING_INFO = 3;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"turtle.rnb.onlinemusic.in.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "turtle.rnb.onlinemusic.in.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

	/** Audio broadcast receiver. **/
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Reacts only while the service holds this playlist, so broadcasts about another playlist
         * leave these controls alone.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistActive()) {
                return;
            }

            // If the service player changed state
            if ("turtle.rnb.onlinemusic.in.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra has to name a PlaybackState constant, since a missing or unknown
                // value makes valueOf throw. Preparing shows the title and pause button at zero,
                // Stopped resets and blanks a real title, Playing does a full refresh, and Paused
                // starts the blink.
                String code = intent.getStringExtra("turtle.rnb.onlinemusic.in.extra.STATE");
                intent.getIntExtra("turtle.rnb.onlinemusic.in.extra.PLAYER_TYPE", 0);
                // Change the UI depending on the player's state
                switch (AudioService.PlaybackState.valueOf(code)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayButtons(false);
                        stopBlinking();
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Update the player controls
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so the active row's look follows the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            // If the service player position changed
            else if ("turtle.rnb.onlinemusic.in.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position defaults to 0 when the extra is missing.
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("turtle.rnb.onlinemusic.in.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormat.format(currentPosition));
                }
            }

            // If the service player reported a meta data update
            else if ("turtle.rnb.onlinemusic.in.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update the player status text bar with any stream title
                String streamTitle = intent.getStringExtra("turtle.rnb.onlinemusic.in.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder, and a stopped service blanks a
                // real title instead. Example: stopped with "Tune" showing, a new text "Other"
                // shows "".
                if ((streamTitle == null) || (streamTitle.length() == 0)) {
                    streamTitle = getString(R.string.no_track);
                } else if (audioService != null) {
                    if ((audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null)
                            && (!statusText.equals(getString(R.string.no_track)))) {
                        streamTitle = "";
                    }
                }
                setTrackTitle(streamTitle);
            }

            // If the service player reported an error
            else if ("turtle.rnb.onlinemusic.in.broadcast.ERROR".equals(action)) {
                // A message is shown in the title bar; a missing one leaves the title unchanged.
                String error = intent.getStringExtra("turtle.rnb.onlinemusic.in.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's per-url state with the playlist and
     * returns whether anything changed. With a service it corrects downloaded flags, queues
     * auto-downloads, stops rows that no longer play and marks the current row playing, streaming
     * or paused; without one it only corrects downloaded flags.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio57053 activity;

		@Override
		protected final Object doInBackground(Object[] args) {
            Playlist playlist = activity.playlist;
            boolean cacheChanged = false;
            if ((playlist != null) && (activity.cacheService != null)) {
                // A stored item keeps its downloaded flag only when isWifi() is true and its file
                // still exists.
                boolean isCacheAllowed = NetworkUtils.isWifi();
                boolean allowStreamCaching = NetworkUtils.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean servicePlaylistActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, rows are compared with
                    // AudioItem.empty() instead of the service's track.
                    AudioItem currentTrack = servicePlaylistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // isCancelled is checked on each row, so a cancel from onStop ends the loop
                    // early.
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            boolean currentTrackSelected = audioItem.isSameAs(currentTrack);
                            // Check the caching state
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.stored) {
                                    if (!(isCacheAllowed && activity.isCachedFileExisting(cacheItem.filePath))) {
                                        // Remove the downloaded status
                                        activity.cacheService.setItemDownloaded(url, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isCacheAllowed && activity.isCachedFileExisting(cacheItem.filePath)) {
                                        activity.cacheService.setItemDownloaded(url, true);
                                    } else {
                                        // Set the state to none
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued item is downloaded only when auto-download is enabled
                                // and the track is downloadable and not live.
                                if ((allowStreamCaching) && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    // Queue the file for download
                                    if (audioItem.isDownloadable() && (!audioItem.type.isLiveStream())) {
                                        activity.cacheService.startDownload(audioItem.url);
                                    }
                                } else if (((cacheState == CacheItem.CacheState.PLAYING)
                                        || (cacheState == CacheItem.CacheState.STREAMING))
                                        && ((!servicePlaylistActive) || (!currentTrackSelected))) {
                                    // A row left PLAYING or STREAMING that is not the current
                                    // track of the service's active playlist is set to STOPPED.
                                    // Example: after moving from row 1 to row 3, row 1 goes to
                                    // STOPPED and row 3 is marked below.
                                    activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }
                            // Update the playing position state
                            if (servicePlaylistActive && currentTrackSelected) {
                                // The current row becomes STREAMING while playing from the
                                // network, PLAYING while playing otherwise, PAUSED while paused,
                                // and is skipped in any other state.
                                CacheItem.CacheState playingState;
                                if (activity.audioService.isPlaying()) {
                                    // Streaming from the network or playing from cache
                                    if (activity.audioService.isStreaming()) {
                                        playingState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playingState = CacheItem.CacheState.PLAYING;
	                                }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playingState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemState(url, playingState);
                                cacheChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flags are reconciled; rows that need
                    // no change are skipped with continue.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            // Check the caching state
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.stored) {
                                    if (isCacheAllowed && activity.isCachedFileExisting(cacheItem.filePath)) {
                                        continue;
                                    }
                                    // Remove the downloaded status
                                    activity.cacheService.setItemDownloaded(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isCacheAllowed && activity.isCachedFileExisting(cacheItem.filePath)) {
                                        activity.cacheService.setItemDownloaded(url, true);
                                    } else {
                                        // Set the state to none
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                }
            }
			return cacheChanged;
		}

        @Override
        protected final void onCancelled() {
		}

        // When the task has a result
        @Override
        protected final void onPostExecute(Object arg) {
			// The list is redrawn only when the pass finished uncancelled and reported a change.
			Boolean result = (Boolean) arg;
            if (!isCancelled() && (result) && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
			}
		}
    }

    /** Playlist manager broadcast receiver. **/
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * LOADED and EXPANDED replace the activity playlist, NOT_LOADED starts an expansion, and
         * an ERROR carrying ERROR_EXPANDING stops the spinner; SAVED needs no action.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Playlist loaded
            if ("turtle.rnb.onlinemusic.in.Audio57053.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service follows the new playlist
                // only if it has none or holds the one being replaced.
                boolean updateService = true;
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))) {
                    updateService = false;
                }

                // The modes are read before the swap and applied to the new playlist, so it takes
                // the saved choice rather than its own.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Copy the managed playlist
                Playlist loadedPlaylist = Audio57053_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    // Update the UI
                    updateModeIcons();
                    // Written back to the manager at once, carrying the modes just applied.
                    savePlaylistState();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.nextIndex = 0;
                    }
                    // Runs after the hand-over so the controls see the new playlist as the
                    // service's.
                    updatePlaybackUi();

                    if ((audioService != null) && isCurrentPlaylistActive()
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
                return;
            }

            // Playlist not loaded
            if ("turtle.rnb.onlinemusic.in.Audio57053.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is expanded from the resource arrays.
                expandPlaylist();
                return;
            }

            // Playlist expanded
            if ("turtle.rnb.onlinemusic.in.Audio57053.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Copy the managed playlist
                Playlist expandedPlaylist = Audio57053_PlaylistManager.getPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    // Update the UI
                    updateModeIcons();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.nextIndex = 0;
                    }
                }

                // The spinner stops even when the manager produced no playlist.
                stopRefreshSpinner();
                return;
            }

            // Error
            if (!"turtle.rnb.onlinemusic.in.Audio57053.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "turtle.rnb.onlinemusic.in.Audio57053.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant for valueOf; only
                // ERROR_EXPANDING affects this screen.
                String code = intent.getStringExtra("turtle.rnb.onlinemusic.in.PlaylistManager.extra.STATUS");
                if (code != null) {
                    PlaylistStatus playlistManagerState = PlaylistStatus.valueOf(code);
                    switch (playlistManagerState) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
