/*
 * Shows a list of audio tracks and controls a bound audio playback service and a bound audio cache
 * service from it. The control strip mirrors the playback state: title, seek bar, elapsed and
 * total time, play/pause, shuffle and repeat. The playlist is built straight from string-array
 * resources, or, when it is expandable, comes from a separate playlist manager service that loads
 * a saved JSON file or expands the resources and reports back through local broadcasts. onStart
 * binds both services and registers the receivers, and onStop undoes that; the audio connection
 * callback hands the playlist to the service and runs any pending auto-play. Context-menu actions
 * set a track as a system sound after permission prompts, share it, show its info in dialogs or
 * drive downloads. Shuffle and repeat modes persist in shared preferences.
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
 * One activity acts as the click listener for the control buttons and as the item-click and
 * context-menu listener for the playlist adapter, so every user action arrives at methods of this
 * class.
 */
public class Audio57054 extends AndromoActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    private static boolean firstRun = true;
    /**
     * A single checker is shared by every instance; isParentReachable asks it whether a parent is
     * reachable under the fixed key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means not resolved yet; onCreate fills it once from NameResolver.resolveIndex, and both
     * share paths pass it to NameResolver.resolve when a track yields no description text.
     */
    int fallbackNameId = -1;

    @Override
    public void onPause()
    {
        // Save the scroll index in the preferences
        super.onPause();
        // Stores the first fully visible row, the playlist's playback state and its current index
        // in the activity preferences, so restoreScrollPosition can scroll back to the same row
        // later.
        saveScrollState();

        // Clear the flag
        retainingConfig = false;
    }

    /**
     * The last text passed to setTrackTitle, kept even when the view is missing. It is compared
     * with the no_track string to decide whether a stop should blank the title, and it is saved in
     * the instance state.
     */
    private String statusText;
    /**
     * Background colour taken from onToolbarSwatchReady when it supplies one other than -1.
     */
    private int toolbarColor;

    @Override
    public void onStop()
    {
        // Teardown that mirrors onStart: after this runs, each binding and receiver is released
        // and each flag is reset, so the next onStart can bind and register again.
        super.onStop();

        // The playlist is saved only when it came from the manager, and only while the manager is
        // neither saving nor expanding; otherwise this request would be queued on top of one
        // already running.
        if (playlistExpandable && !Audio57054_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // Cancelling with true allows an interrupt; doInBackground also checks isCancelled between
        // items, so a long loop stops early.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the audio service
        if (serviceBound) {
            unbindService(audioConnection);
            // Both flags are cleared because onStart binds only when neither is set; leaving
            // serviceBinding true would stop the next bind.
            serviceBound = serviceBinding = false;
        }
        // The cache connection is unbound without a check, which matches onStart binding it on
        // every call.
        unbindService(cacheConnection);
        cacheBound = false;

        // Unregister the broadcast receivers
        if (audioServiceReceiver != null) {
            // Each receiver is nulled after unregistering, because onStart creates and registers a
            // receiver only while the field is null.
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

        // Release references
        trackTitleView = null;
        // The lazy lookups in setTrackTitle, the Stopped branch and updateControls search for
        // these views again after the next start.
        seekBar = null;

        // Collapses the refresh action view and clears progressWhenActionReady, so a stopped
        // activity does not show a running refresh.
        stopRefreshAnimation();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio57054_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // Builds the "listening to" text for a track
    private String describeTrack(AudioItem item)
    {
        // Returns the listening_to format filled with this description; a null item, or one with
        // neither title nor URL, leaves the description empty.
        String desc = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String itemAlbum = item.album;
                String itemArtist = item.artist;
                String itemYear = item.year;
                boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
                boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
                boolean hasYear = itemYear != null && itemYear.length() > 0;
                // The parenthesis lists only the non-empty parts in the order album, artist, year.
                // For example, title "Song", no album, artist "Band" and year "1999" give "Song
                // (Band, 1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    desc = itemTitle + " (";
                    if (hasAlbum) {
                        desc = desc + itemAlbum;
                        if (hasArtist) {
                            desc = desc + ", " + itemArtist;
                        }
                        if (hasYear) {
                            desc = desc + ", " + itemYear;
                        }
                    } else if (hasArtist) {
                        desc = desc + itemArtist;
                        if (hasYear) {
                            desc = desc + ", " + itemYear;
                        }
                    } else if (hasYear) {
                        desc = desc + itemYear;
                    }
                    desc = desc + ")";
                } else {
                    desc = itemTitle;
                }
                // A URL is added after one space. With title "Song", no metadata and URL "u" the
                // result is "Song u".
                if (item.hasUrl()) {
                    if (desc.length() > 0) {
                        desc = desc + " ";
                    }
                    desc = desc + item.url;
                }
            } else {
                // Without a title the URL, when present, is the whole description.
                String url = item.url;
                if (url != null && url.length() > 0) {
                    desc = item.url;
                }
            }
        }
        return getString(R.string.listening_to, desc);
    }

    /**
     * Ids passed to showDialog; onCreateDialog and onPrepareDialog switch on them. Id 3 is the
     * progress dialog shown while info is fetched, and id 2 shows the result.
     */
    static final int TRACK_INFO_DIALOG_ID = 2;
    static final int GET_TRACK_INFO_DIALOG_ID = 3;

    // Context menu groups
    private static final int MENU_RINGTONE = 1;
    /**
     * Each context menu item uses these as its group id, and its item id carries the track index;
     * onContextItemSelected dispatches on the group and reads the index back from the item id.
     */
    private static final int MENU_NOTIFICATION = 2;
    private static final int MENU_ALARM = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;

    /**
     * Set in onCreate; several methods call getAdapter on it without a null check, so they must
     * not run before onCreate has found R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * True while the track info dialog is meant to be visible; it survives recreation through the
     * instance state and makes onCreate load the playlist with a max age of zero.
     */
    boolean showingTrackInfo;
    /**
     * Strings that fillTrackInfo builds and onPrepareDialog shows; an empty or null value hides
     * that field's heading, line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog, read from the live view in onSaveInstanceState and
     * applied again after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * True when the resource arrays describe a list that the playlist manager must expand; it
     * selects the load/expand/save path over building the list directly.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only on a fresh launch that did not come from a notification. It is consumed
     * by either the service connection callback or refreshList, whichever first sees both a
     * playlist and the service, and it makes track 0 play.
     */
    private boolean autoStartPending;
    /**
     * serviceBinding stays true from the bindService call until onStop, so onStart and playTrack
     * do not bind twice while a connection is pending.
     */
    private boolean serviceBound = false, serviceBinding = false;
    /**
     * Only the share flags start true here; onCreateContextMenu adds the ringtone, notification
     * and alarm items only when their flags are true, and onContextItemSelected checks the same
     * flags again.
     */
    private boolean ringtoneEnabled = false, notificationEnabled = false,
                    alarmEnabled = false, shareEnabled = true, shareMenuEnabled = true;
    private boolean retainingConfig;
    /**
     * Records that a refresh animation was requested while no menu item existed;
     * onCreateOptionsMenu starts it once the refresh item is found.
     */
    private boolean progressWhenActionReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * expandable and saved across recreation.
     */
    private boolean refreshNeeded;

    /**
     * Cached views, looked up lazily by their setters and dropped in onStop; play and pause are
     * looked up again if they are null.
     */
    private TextView trackTitleView, currentTimeView, totalTimeView;
    private ImageButton playButton, pauseButton;
    private SeekBar seekBar;
    private Playlist playlist;
    /**
     * Replaced in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private static String getEventName()
    {
        // Lowercases "Audio" and adds the suffix, giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the fixed key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onRestart()
    {
        // Restarting goes through onRestart and then onStart; here only the playlist source is
        // refreshed.
        super.onRestart();

        if (playlistExpandable) {
            // Ads resume only on the expandable path.
            AdHelper.resume();

            // The manager's saved status picks the action: EXPANDED expands again and SAVED
            // reloads with the one-day limit; any other status leaves the current list as it is.
            PlaylistStatus status = Audio57054_PlaylistManager.getSavedStatus(this);

            // If the playlist is expanded or saved, we can load it.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(PLAYLIST_MAX_LOAD_MILLISECS);
        }
    }

    /**
     * Receives the audio service's local broadcasts registered in onStart and updates the control
     * strip and list rows from them.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Each action is ignored unless the service is playing this activity's playlist, so
            // playback started from another list does not move these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("turtle.rnb.onlinemusic.in.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("turtle.rnb.onlinemusic.in.extra.STATE");
                intent.getIntExtra("turtle.rnb.onlinemusic.in.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the state extra is missing or names no PlaybackState.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Preparing:
                        if (audioService != null) {
                            // A track is being prepared: its title is shown, the pause button
                            // replaces play, and time and progress restart at zero.
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            // The seek bar may have been dropped in onStop, so it is found again
                            // before it is reset.
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked unless it already shows the no_track text, so that
                        // message stays visible after a stop.
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updateControls reads the duration and position again and starts
                        // progressUpdater.
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // While paused, the elapsed-time label blinks until stopBlinking is
                        // called.
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so that per-row playing or paused
                // marks follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("turtle.rnb.onlinemusic.in.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in milliseconds and feeds the seek bar and the formatted
                    // time directly.
                    int seekPos = intent.getIntExtra("turtle.rnb.onlinemusic.in.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormat.format(seekPos));
                }
            } else if ("turtle.rnb.onlinemusic.in.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("turtle.rnb.onlinemusic.in.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty text is blanked when the service is
                // stopped and the title shows something other than no_track.
                if ((title == null) || (title.length() == 0)) {
                    title = getString(R.string.no_track);
                } else if ((audioService != null) &&
                           (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                           (statusText != null) &&
                           !statusText.equals(getString(R.string.no_track))) {

                    title = "";
                }
                setTrackTitle(title);
            } else if (!"turtle.rnb.onlinemusic.in.broadcast.TRACK_CHANGED".equals(action)
                    && "turtle.rnb.onlinemusic.in.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("turtle.rnb.onlinemusic.in.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Broadcast receiver for the AudioService
    private AudioServiceReceiver audioServiceReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private void setCurrentTimeText(String time)
    {
        // Lazy lookup: the view is searched for only while the field is null, and the text is
        // dropped if the layout has no such view.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time)
    {
        // Same lazy lookup as setCurrentTimeText, for the total-duration label.
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Created on the main thread and used to post dialog changes from the info-task callbacks back
     * onto it.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service once per second while it is playing and reschedules itself through
     * seekBar.postDelayed. The loop ends when playback stops, the service is gone or onStop clears
     * the seek bar.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int mseconds = audioService.getPosition();
                    if (mseconds != -1) {
                        seekBar.setProgress(mseconds);
                        setCurrentTimeText(TimeFormat.format(mseconds));
                    } else {
                        seekBar.setProgress(mseconds);
                        setCurrentTimeText("0:00");
                    }

                    // Schedule a new progress update if still playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Each tick from the controller flips blinkVisible, so the elapsed-time label alternates
     * between visible and invisible.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private boolean blinkVisible = false;

    private void stopBlinking()
    {
        // Stopping only happens when the label exists; the label is then left visible so it cannot
        // stay hidden after a blink.
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder)
        {
            // The binder exposes the service through serviceRef; get() may give null, which is why
            // every later use checks audioService.
            audioService = (AudioService)((ServiceBinder)iBinder).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist hand-over below, so the controls first show the service's
            // existing state.
            updateControls();

            if ((audioService != null) && isPlayingThisPlaylist() &&
                audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null &&
                audioService != null) {

                // When the service already holds a non-empty list that isSameAs ours, its object
                // replaces ours and the adapter switches to it, so both share one current index
                // and state. A different non-empty list in the service is left alone, and an empty
                // or missing one receives ours.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.nextIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.nextIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // An explicit track from the launching intent takes priority over auto-start; both
                // are cleared so that a later reconnect does not play again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoStartPending = false;
                } else if (autoStartPending) {
                    playTrack(0); // without a track index, we start the first one
                    autoStartPending = false;
                }
            }
            // Icons are refreshed from the saved modes even when no playlist exists yet.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioCacheOperations cacheRequest;

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder)
        {
            // Points the service at audio_cache.dat and then calls mergeAndDeleteCache with this
            // activity's own cache file name.
            cacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceRef.get();
            cacheBound = true;
            cacheService.switchToFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio57054_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // The request handle is dropped together with the binding.
            cacheRequest = null;
        }
    };

    /**
     * Registered for the set-ringtone service's result and error broadcasts in onStart.
     */
    private SetRingtoneReceiver ringtoneReceiver;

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
     * Receives the playlist manager's load, expand, save and error broadcasts and swaps the new
     * list into the activity, the adapter and, when allowed, the audio service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean switchPlaylist;
            String action = intent.getAction();
            if ("turtle.rnb.onlinemusic.in.Audio57054.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the list is replaced, so isSameAs compares against the old list:
                // the service receives the new one only if it had none or was using this
                // activity's list.
                switchPlaylist = audioService != null &&
                                 (audioService.getPlaylist() == null || // or must have no list
                                  audioService.getPlaylist().isSameAs(playlist)); // or both must have the same list

                // The modes are read before the swap, so a loaded list's stored modes are replaced
                // by the ones currently in force, which come from the preferences first.
                Playlist.RepeatMode saveRepeatMode = getRepeatMode();
                Playlist.ShuffleMode saveShuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio57054_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = saveRepeatMode;
                    playlist.shuffleMode = saveShuffleMode;

                    // Keeps the service's current track when the loaded list is the same as the
                    // one it plays.
                    syncPlaylist(Audio57054.this, playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the list back through the manager after each load.
                    savePlaylist();

                    if (switchPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.nextIndex = 0;
                    }
                    updateControls();
                    if ((audioService != null) && isPlayingThisPlaylist() &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("turtle.rnb.onlinemusic.in.Audio57054.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file exists, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("turtle.rnb.onlinemusic.in.Audio57054.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as for a loaded list, without the save, because expandPlaylist already
                // asks the manager to save after expanding.
                switchPlaylist = audioService != null &&
                                 (audioService.getPlaylist() == null || // or must have no list
                                  audioService.getPlaylist().isSameAs(playlist)); // or both must have the same list
                Playlist.RepeatMode saveRepeatMode = getRepeatMode();
                Playlist.ShuffleMode saveShuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio57054_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = saveRepeatMode;
                    playlist.shuffleMode = saveShuffleMode;

                    syncPlaylist(Audio57054.this, playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (switchPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.nextIndex = 0;
                    }
                }

                stopRefreshAnimation();
            } else if (!"turtle.rnb.onlinemusic.in.Audio57054.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "turtle.rnb.onlinemusic.in.Audio57054.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("turtle.rnb.onlinemusic.in.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Refresh item whose action view is expanded to show progress; it is null until the menu is
     * built or when refresh is removed from the menu.
     */
    private MenuItem refreshItem;

    private void startRefreshAnimation() {
        // When the item is not there yet, the flag lets onCreateOptionsMenu start the animation
        // later.
        boolean usePlaceholder = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            usePlaceholder = false;
        }
        progressWhenActionReady = usePlaceholder;
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenActionReady = false;
    }

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 milliseconds.
     */
    private static final long PLAYLIST_MAX_LOAD_MILLISECS = 24L * 60 * 60 * 1000; // one day

    /**
     * Asks the manager service to load the saved JSON file, passing the maximum accepted age in
     * milliseconds; zero is passed from onCreate while track info is pending. The answer arrives
     * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("turtle.rnb.onlinemusic.in.Audio57054.PlaylistManager.action.LOAD", null,
                                   this, Audio57054_PlaylistManager.class);
        intent.putExtra("turtle.rnb.onlinemusic.in.PlaylistManager.extra.FILENAME", "Audio57054_playlist.json");
        intent.putExtra("turtle.rnb.onlinemusic.in.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    private void expandPlaylist() {
        // The application context is used for the service intent, unlike loadPlaylist and
        // savePlaylist, which use the activity.
        Intent intent = new Intent("turtle.rnb.onlinemusic.in.Audio57054.PlaylistManager.action.EXPAND", null,
                                   getApplicationContext(), Audio57054_PlaylistManager.class);

        // Set up the playlist and expander
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio57054/playlist_3";

        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        // A list is built from the expander with the current shuffle and repeat modes and placed
        // in the manager before the service starts, so the manager has a list to fill.
        Audio57054_PlaylistManager.setCurrentPlaylist(expander.build());

        // The four array ids describe the tracks column by column: files, titles, descriptions and
        // types.
        intent.putExtra("turtle.rnb.onlinemusic.in.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio57054_track_files);

        intent.putExtra("turtle.rnb.onlinemusic.in.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio57054_track_titles);

        intent.putExtra("turtle.rnb.onlinemusic.in.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio57054_track_descriptions);

        intent.putExtra("turtle.rnb.onlinemusic.in.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio57054_track_types);

        intent.putExtra("turtle.rnb.onlinemusic.in.PlaylistManager.extra.FILENAME",
                    "Audio57054_playlist.json");

        // The manager saves the result itself, so the PLAYLIST_EXPANDED branch does not call
        // savePlaylist.
        intent.putExtra("turtle.rnb.onlinemusic.in.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The animation runs until PLAYLIST_EXPANDED, ERROR_EXPANDING or onStop stops it.
        startRefreshAnimation();
    }

    private void savePlaylist() {
        Intent intent = new Intent("turtle.rnb.onlinemusic.in.Audio57054.PlaylistManager.action.SAVE", null,
                                   this, Audio57054_PlaylistManager.class);
        intent.putExtra("turtle.rnb.onlinemusic.in.PlaylistManager.extra.FILENAME", "Audio57054_playlist.json");
        // The manager saves whatever list it holds as current, so this activity's list is put
        // there right before the SAVE request.
        Audio57054_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the playlist to the audio service, keeping the service's current track
    private static void syncPlaylist(Audio57054 activity, Playlist playlist)
    {
        // Nothing happens without a service or a list. A service with no list of its own just
        // receives this one.
        if ((activity.audioService != null) && (playlist != null)) {
            Playlist svclist = activity.audioService.getPlaylist();
            if (svclist != null) {
                // The index fix runs only when the service's list does not match the activity's. A
                // service list that is not isSameAs the new list makes the method return without
                // handing anything over.
                if (!svclist.matches(activity.playlist)) {
                    if (!svclist.isSameAs(playlist)) {
                        return;
                    }
                    // The service's current index is kept when its item is the service's current
                    // item; otherwise the new list is searched by equality and then by URL. For
                    // example, an index of 4 whose item differs from the playing item triggers the
                    // search.
                    int saveIndex = svclist.getCurrentIndex();
                    if (saveIndex == -1 || !AudioItem.isSameItem(svclist.getItem(saveIndex), activity.audioService.getCurrentItem())) {
                        AudioItem item = activity.audioService.getCurrentItem();
                        if (item != null) {
                            saveIndex = playlist.indexOf(item); // find by equality
                            if (saveIndex == -1) {
                                saveIndex = playlist.indexOfUrl(item.url); // find by path
                            }
                        } else {
                            saveIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index
                    // unchanged.
                    if (playlist.isValidIndex(saveIndex)) {
                        playlist.setCurrentIndex(saveIndex);
                    }
                }
                // The new list takes on the service's playback state so its rows show the same
                // state.
                playlist.playbackState = activity.audioService.getPlaybackState();
            }
            activity.audioService.setPlaylist(playlist);
            // Every hand-over in this class also resets nextIndex to 0.
            activity.audioService.nextIndex = 0;
        }
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    private static boolean isFileCached(Audio57054 activity, String filePath) {
        // True only when the cache service is bound, the path is non-empty and the file path the
        // service resolves for it exists on disk.
        return activity.cacheService != null && filePath != null && filePath.length() > 0 &&
                new File(activity.cacheService.getFilePath(filePath)).exists();
    }

    /**
     * Walks the playlist off the main thread and makes each cache record agree with the disk and
     * with playback, returning true when any record changed so that the rows are redrawn.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio57054 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] args)
        {
            Playlist list = activity.playlist;
            boolean result = false;
            // Needs both a playlist and a bound cache service; otherwise the result stays false.
            if ((list != null) && (activity.cacheService != null)) {
                boolean haveWifi = NetworkUtils.isWifi();
                boolean haveConnection = NetworkUtils.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // isCurrent tells whether the service plays this list; when it does not, an
                    // empty item is compared, which gives no active row.
                    boolean isCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    result = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.url;
                            boolean isActive = item.isSameAs(currentItem);
                            if (activity.cacheService.containsItem(path)) {
                                CacheItem cacheItem = activity.cacheService.getItem(path);
                                // A downloaded item whose file is gone is marked as not downloaded
                                if (cacheItem.stored) {
                                    if (!(haveWifi && isFileCached(activity, cacheItem.filePath))) {
                                        activity.cacheService.setItemDownloaded(path, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (haveWifi && isFileCached(activity, cacheItem.filePath)) {
                                        activity.cacheService.setItemDownloaded(path, true);
                                    } else {
                                        activity.cacheService.setItemState(path, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                // Queued downloads start once there is a connection
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued item starts downloading only when auto-download is on,
                                // and only if it is downloadable and not a live stream.
                                if (haveConnection && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.startDownload(item.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrent || !isActive)) {
                                    activity.cacheService.setItemState(path, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // The active item's record follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while it is paused; a stopped service leaves
                            // the record as it is.
                            if (isCurrent && isActive) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemState(path, newState);
                                result = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    result = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.url;
                            if (activity.cacheService.containsItem(path)) {
                                CacheItem cacheItem = activity.cacheService.getItem(path);
                                if (cacheItem.stored) {
                                    if (haveWifi && isFileCached(activity, cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemDownloaded(path, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (haveWifi && isFileCached(activity, cacheItem.filePath)) {
                                        activity.cacheService.setItemDownloaded(path, true);
                                    } else {
                                        activity.cacheService.setItemState(path, CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Object arg) {
            // doInBackground always returns a boolean, so the cast holds; cancelled runs never
            // redraw.
            Boolean result = (Boolean)arg;
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private CacheRefreshTask cacheTask;

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The playing state counts only for this activity's list, so exactly one of play and pause
        // is visible, and another list's playback shows the play button.
        playing = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(String title)
    {
        // The text is recorded even when the view cannot be found, so it can still be saved and
        // compared.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private AudioService audioService;

    /**
     * Returns OFF when the key is absent; an unknown stored name makes valueOf throw. The result
     * is null only if no preferences object is returned.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        // Get the repeat mode as saved in the preferences
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Same pattern under the key PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        // Get the shuffle mode as saved in the preferences
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(
                prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * The order of sources is saved preference, then the playlist, then the service, then OFF;
     * since the preference read gives OFF when the key is missing, the later sources apply only
     * when it returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = getSavedRepeatMode();
        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }
        return repeat;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle = getSavedShuffleMode();
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    private SharedPreferences getPrefs() {
        // A fixed-name file for the modes, separate from getPreferences, which holds this
        // activity's scroll state.
        return getSharedPreferences("turtle.rnb.onlinemusic.in.AudioActivity", MODE_PRIVATE);
    }

    private void setTrackAs(int index, int type)
    {
        // The checks run in this order: external storage, playlist, valid index, item, live
        // stream, telephony for ringtones. Each failure shows its own toast and starts nothing.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RINGTONE_TYPE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    } else {
                        // The item, the playlist folder and the RingtoneManager type go to
                        // SetRingtoneService; its result comes back as RINGTONE_SET or ERROR
                        // broadcasts.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("turtle.rnb.onlinemusic.in.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("turtle.rnb.onlinemusic.in.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("turtle.rnb.onlinemusic.in.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean canWriteSettings()
    {
        // Below API 23 the permission to change settings is not checked at run time, so the method
        // returns true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * The menu code uses these values as the ringtone types passed to SetRingtoneService and to
     * getTypeLabel.
     */
    private static final int RINGTONE_TYPE = RingtoneManager.TYPE_RINGTONE;
    private static final int NOTIFICATION_TYPE = RingtoneManager.TYPE_NOTIFICATION;
    private static final int ALARM_TYPE = RingtoneManager.TYPE_ALARM;

    /**
     * 50 marks the return from the system write-settings screen; 1 to 3 are storage permission
     * requests, each mapping to one ringtone type in requestWriteAndSet and
     * onRequestPermissionsResult.
     */
    private static final int WRITE_REQUEST_CODE = 50;
    private static final int REQUEST_WRITE_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_WRITE_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_WRITE_ALARM_PERMISSION = 3;

    /**
     * Holds the request across asynchronous dialogs and permission prompts; -1 in either field
     * means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private boolean hasTelephony()
    {
        // Defaults to true when no telephony manager is returned; a phone type of NONE makes it
        // false.
        boolean result = true;
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            result = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    private void requestWriteAndSet(int requestCode, int trackIndex)
    {
        // The pending values are stored first because the rationale dialog and the permission
        // result continue later without these arguments.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                                          Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // With a rationale, the request is made only after OK and uses pendingRequestCode;
                // Cancel, any other button or back clears the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio57054.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Audio57054.this, new String[]{
                                                  Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // With permission already granted the type is set at once and the pending values
                // are cleared, since no callback will follow.
                case REQUEST_WRITE_RINGTONE_PERMISSION:
                    setTrackAs(trackIndex, RINGTONE_TYPE);
                    break;
                case REQUEST_WRITE_NOTIFICATION_PERMISSION:
                    setTrackAs(trackIndex, NOTIFICATION_TYPE);
                    break;
                case REQUEST_WRITE_ALARM_PERMISSION:
                    setTrackAs(trackIndex, ALARM_TYPE);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    // Asks the user to allow modifying system settings, then continues in onActivityResult
    private void requestWriteSettingsThenSet(int requestCode, int trackIndex)
    {
        // The first step of the ringtone flow on API 23 and later; OK opens the system screen for
        // this app's package, and onActivityResult continues with the storage permission step.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:turtle.rnb.onlinemusic.in"));
                            startActivityForResult(intent, WRITE_REQUEST_CODE);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons, which its which argument tells apart.
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    // Provide a user-oriented string for a ringtone type
    private String getTypeLabel(int type) {
        int id;
        switch (type) {
            case RINGTONE_TYPE:
                id = R.string.ringtone;
                break;
            case NOTIFICATION_TYPE:
                id = R.string.notification_sound;
                break;
            case ALARM_TYPE:
                id = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types are accepted.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // On return from the settings screen the permission is checked again; the storage step
        // continues only with both pending values set, and a refusal clears them.
        if (requestCode == WRITE_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestWriteAndSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // The track index comes from pendingTrackIndex because the result carries no index; an
        // empty grant array, as after an interrupted request, sets nothing.
        switch (requestCode) {
            case REQUEST_WRITE_RINGTONE_PERMISSION:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RINGTONE_TYPE);
                }
                break;

            case REQUEST_WRITE_NOTIFICATION_PERMISSION:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, NOTIFICATION_TYPE);
                }
                break;

            case REQUEST_WRITE_ALARM_PERMISSION:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, ALARM_TYPE);
                }
                break;

            default:
                super.onRequestPermissionsResult(
                    requestCode, permissions, grantResults);
        }
        // Cleared after every code, including codes that were passed to super.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so quick taps on shuffle or repeat replace the text instead of
            // queueing messages.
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
     * Starting tints; applyThemeColors replaces them from the toolbar theme or the supplied swatch
     * colour.
     */
    private int accentColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    // Set the shuffle mode in the audio service and playlist and update the icon
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String confirmation)
    {
        // Switching to SHUFFLE reorders this activity's list at once and gives it to the adapter
        // again so the rows show the new order.
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                // The service's own list is reordered only when it does not hold the same tracks
                // as this activity's list; with the same tracks its order stays as it is.
                if ((playlist == null) || !audioPlaylist.hasSameTracks(playlist)) {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffle);

        // Save the shuffle mode to the preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                // commit writes synchronously, so getShuffleMode reads the new value straight
                // away.
                editor.commit();
            }
        }

        // Show the confirmation message
        if (confirmation != null && confirmation.length() > 0) {
            showToast(confirmation);
        }
    }

    // Update the shuffle mode icon
    private void updateShuffleIcon(Playlist.ShuffleMode shuffle)
    {
        // The view is looked up on every call; a layout without the indicator skips the update.
        ImageButton shuffleView =
                    (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            switch (shuffle) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    // SHUFFLE keeps the drawable already shown and changes only its tint to the
                    // accent colour.
                    shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private Toast toast = null;
    // Set the repeat mode in the audio service and playlist and update the icon
    private void setRepeatMode(Playlist.RepeatMode repeat, String confirmation)
    {
        // Unlike shuffle, repeat goes to the service through setRepeatMode and does not reorder
        // any list.
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        updateRepeatIcon(repeat);

        // Save the repeat mode to the preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }

        // Show the confirmation message
        if (confirmation != null && confirmation.length() > 0) {
            showToast(confirmation);
        }
    }

    // Update the repeat icon depending on the current mode
    private void updateRepeatIcon(Playlist.RepeatMode repeat)
    {
        // ONE_TRACK swaps in the repeat-one drawable; ALL_TRACKS and OFF share the plain repeat
        // drawable and differ only in tint.
        ImageView repeatView =
                   (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (repeat) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void playTrack(int index)
    {
        if (playlist != null) {
            // The current index changes even when the service is missing, so the row selection
            // moves without playback.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item comes from the adapter, not the playlist; without an adapter item or a service
        // nothing is sent.
        AudioItem item = adapter != null ?
                         (AudioItem)adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            // Transfer the playlist to the service
            audioService.setPlaylist(playlist);
            audioService.nextIndex = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(),
                                           null, Audio57054.this,
                                           audioService.getClass());
            playIntent.putExtra("turtle.rnb.onlinemusic.in.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;

            // If the service is not bound, the same play intent is used to bind, and the
            // connection callback then runs updateControls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    private void updateControls()
    {
        // Looked up on every call instead of lazily, so a seek bar cleared in onStop comes back
        // here.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                // The duration becomes the seek bar's maximum, so progress values are
                // milliseconds, as with getPosition.
                if (audioService.hasTrack()) {
                    // Set the seek bar maximum
                    seekBar.setMax(audioService.getDuration());

                    // The service's title is shown only when no title is on screen yet or the
                    // no_track text is shown, so an error message or stream text stays.
                    if ((trackTitleView == null) ||
                        (statusText == null) ||
                        statusText.equals(getString(R.string.no_track))) {

                        setTrackTitle(audioService.getCurrentTitle());
                    }
                    int mseconds = audioService.getPosition();
                    String currentTimeString;
                    if (mseconds != -1) {
                        seekBar.setProgress(mseconds);
                        currentTimeString = TimeFormat.format(mseconds);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeString = "0:00";
                    }
                    setCurrentTimeText(currentTimeString);

                    // Set the total track time
                    mseconds = audioService.getDuration();
                    setTotalTimeText(mseconds != -1 ? TimeFormat.format(mseconds) : "0:00");

                    // Starts the once-per-second progressUpdater chain; it stops rescheduling
                    // itself when playback ends.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags are handled; a seek reaches the service only while it plays this
                // list, but the elapsed label always follows the thumb.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Any state other than this list playing resets the strip to no_track and redraws
                // the rows.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onItemClick(int trackIndex)
    {
        // Negative indexes from the adapter are ignored.
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu,
                                         int trackIndex)
    {
        // Nothing is added for an invalid index. The item id of each entry is the track index,
        // which onContextItemSelected reads back.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, and setTrackAs refuses ringtones without it
            // as well.
            if (ringtoneEnabled && hasTelephony())
                menu.add(MENU_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(MENU_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(MENU_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(MENU_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id holds the track index; -1 and unknown group ids go to the superclass.
        int trackIndex = menuItem.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();

        switch (groupId) {
            case MENU_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // The item is kept in pendingItem before the progress dialog opens,
                        // because onPrepareDialog starts the lookup from that field.
                        pendingItem = item;
                        showDialog(GET_TRACK_INFO_DIALOG_ID);
                    }
                }
                break;
            }
            case MENU_RINGTONE:
                if (ringtoneEnabled) {
                    // First check if the app can write settings to the device
                    if (canWriteSettings()) {
                        requestWriteAndSet(REQUEST_WRITE_RINGTONE_PERMISSION, trackIndex);
                    } else {
                        requestWriteSettingsThenSet(REQUEST_WRITE_RINGTONE_PERMISSION, trackIndex);
                    }
                }
                break;
            case MENU_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestWriteAndSet(REQUEST_WRITE_NOTIFICATION_PERMISSION, trackIndex);
                    } else {
                        requestWriteSettingsThenSet(REQUEST_WRITE_NOTIFICATION_PERMISSION, trackIndex);
                    }
                }
                break;
            case MENU_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestWriteAndSet(REQUEST_WRITE_ALARM_PERMISSION, trackIndex);
                    } else {
                        requestWriteSettingsThenSet(REQUEST_WRITE_ALARM_PERMISSION, trackIndex);
                    }
                }
                break;
            case MENU_SHARE:
                if (shareEnabled) {
                    int errRes;
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            // Generate the message to share
                            String description = describeTrack(item);
                            // The fallback uses the resolved app name instead of a track
                            // description.
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to,
                                        NameResolver.resolve(this, fallbackNameId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            errRes = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, errRes, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        errRes = R.string.error_no_playlist;
                        Toast.makeText(this, errRes, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Group 11 downloads a track and plays it when done: a play intent for this list is
            // wrapped in a PendingIntent, then passed to the bound cache service or sent with a
            // DOWNLOAD request.
            case 11: {
                // Download the track, then play it
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // A new request code from IdGenerator keeps this PendingIntent from
                        // matching an earlier one with the same intent, which the platform would
                        // otherwise reuse.
                        int requestCode = IdGenerator.next();
                        String fileTitle = item.title;

                        Intent playIntent = new Intent("turtle.rnb.onlinemusic.in.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("turtle.rnb.onlinemusic.in.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("turtle.rnb.onlinemusic.in.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("turtle.rnb.onlinemusic.in.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("turtle.rnb.onlinemusic.in.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio57054_PlaylistManager.getActionPrefix());
                        if (fileTitle != null && !fileTitle.isEmpty()) {
                            playIntent.putExtra("turtle.rnb.onlinemusic.in.extra.TITLE", fileTitle);
                        }
                        Intent loadIntent = Audio57054_PlaylistManager.buildLoadIntent(this,
                                         "Audio57054_playlist.json");
                        // A second PendingIntent with its own code carries the manager's load
                        // intent along with the play request.
                        playIntent.putExtra("turtle.rnb.onlinemusic.in.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this,
                                                    IdGenerator.next(),
                                                    loadIntent, 0));

                        PendingIntent pending = PendingIntent.getService(this,
                                                          requestCode, playIntent, 0);
                        if (pending != null) {
                            // A bound service is called directly; otherwise a DOWNLOAD intent with
                            // autoplay true carries the pending play intent.
                            if (cacheService != null) {
                                cacheService.download(item.url, false, true, pending);
                            } else {
                                Intent request = new Intent("turtle.rnb.onlinemusic.in.AudioCache.action.DOWNLOAD", null,
                                                     getApplicationContext(), AudioCacheService.class);
                                request.putExtra("turtle.rnb.onlinemusic.in.extra.FROM_URI", item.url);
                                request.putExtra("turtle.rnb.onlinemusic.in.extra.AUTOPLAY", true);
                                request.putExtra("turtle.rnb.onlinemusic.in.extra.AUTOPLAY_INTENT", pending);
                                startService(request);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Group 12 downloads without playing, using the same two routes as group 11 with
            // autoplay false.
            case 12: {
                // Download the track
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent request = new Intent("turtle.rnb.onlinemusic.in.AudioCache.action.DOWNLOAD", null,
                                                        getApplicationContext(), AudioCacheService.class);
                            request.putExtra("turtle.rnb.onlinemusic.in.extra.FROM_URI", item.url);
                            request.putExtra("turtle.rnb.onlinemusic.in.extra.AUTOPLAY", false);
                            startService(request);
                        } else {
                            cacheService.startDownload(item.url);
                        }
                    }
                }
                break;
            }
            // Group 13 cancels a download, and only through a bound cache service.
            case 13: {
                // Cancel the download
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        cacheService.cancelDownload(item.url);
                    }
                }
                break;
            }
            // Groups 14 and 15 play the track, as a tap on the row does.
            case 14:
            case 15:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Groups 16 and 17 send pause or stop only when the service plays this list and
            // isOwned accepts the index.
            case 16:
                // Pause
                if (audioService != null && playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) && playlist.isOwned(trackIndex)) {
                    audioService.nextIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                // Stop
                if (audioService != null && playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) && playlist.isOwned(trackIndex)) {
                    audioService.nextIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Group 18 seeks to zero when the track belongs to the list being played, and resets
            // the cached size to 0 through a bound cache service either way. Rows are redrawn only
            // when something changed.
            case 18:
                // Rewind to the start
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isOwned(trackIndex)) {
                        audioService.nextIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getTrackUrl(trackIndex), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getTrackUrl(trackIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Group 19 deletes the cached file, either directly or with a DELETE intent when the
            // cache service is not bound.
            case 19: {
                // Delete the downloaded file
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        if (cacheService == null) {
                            Intent request = new Intent("turtle.rnb.onlinemusic.in.AudioCache.action.DELETE", null,
                                                        getApplicationContext(), AudioCacheService.class);
                            request.putExtra("turtle.rnb.onlinemusic.in.extra.FROM_URI", item.url);
                            startService(request);
                        } else {
                            cacheService.deleteCache(item.url);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(menuItem);
        }
        // Every group handled above reports the event as consumed, even when its checks stopped it
        // from doing anything.
        return true;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    private boolean isPlayingThisPlaylist() {
        // False without a service or a list; otherwise it compares with the service's list using
        // isSameAs.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onStart()
    {
        // Binding starts here on each visible cycle, and onStop releases it.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action with player type 0 is used only to bind; BIND_AUTO_CREATE creates
            // the service if needed.
            Intent startIntent = new Intent("turtle.rnb.onlinemusic.in.audio.action.START",
                                            null, Audio57054.this,
                                            AudioService.class);
            startIntent.putExtra("turtle.rnb.onlinemusic.in.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, matching the unconditional unbind in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Register to receive broadcasts from the AudioService
        if (audioServiceReceiver == null) {
            // The filter must list every action AudioServiceReceiver handles; TRACK_CHANGED is
            // registered even though the receiver does nothing with it.
            IntentFilter filter = new IntentFilter("turtle.rnb.onlinemusic.in.broadcast.STATE_CHANGED");
            filter.addAction("turtle.rnb.onlinemusic.in.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("turtle.rnb.onlinemusic.in.broadcast.POSITION_CHANGED");
            filter.addAction("turtle.rnb.onlinemusic.in.broadcast.TRACK_CHANGED");
            filter.addAction("turtle.rnb.onlinemusic.in.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("turtle.rnb.onlinemusic.in.SetRingtoneService.RINGTONE_SET");
            filter.addAction("turtle.rnb.onlinemusic.in.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            // Covers the five manager broadcasts; PLAYLIST_SAVED is received but has no effect in
            // PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("turtle.rnb.onlinemusic.in.Audio57054.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("turtle.rnb.onlinemusic.in.Audio57054.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("turtle.rnb.onlinemusic.in.Audio57054.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("turtle.rnb.onlinemusic.in.Audio57054.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("turtle.rnb.onlinemusic.in.Audio57054.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Until the connection arrives the service is null, so this shows the no_track state; the
        // connection callback refreshes it.
        updateControls();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * In-process broadcast channel; set in onCreate before onStart registers receivers on it.
     */
    private LocalBroadcastManager broadcastManager;

    // Called when the activity is first created
    @Override
    public void onCreate(Bundle savedState)
    {
        // The base activity is expected to set the content view from setContentView() during this
        // call, since the lookups below need the views.
        super.onCreate(savedState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio57054_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated root's own layout id; if inflation gives nothing the stub
            // is hidden.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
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
        ImageButton controller = (ImageButton)findViewById(R.id.prev);
        if (controller != null) {
            controller.setOnClickListener(this);
        }
        controller = (ImageButton)findViewById(R.id.next);
        if (controller != null) {
            controller.setOnClickListener(this);
        }
        controller = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (controller != null) {
            controller.setOnClickListener(this);
        }
        controller = (ImageButton)findViewById(R.id.indicator_repeat);
        if (controller != null) {
            controller.setOnClickListener(this);
        }
        // The list is required: no null check follows.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (fallbackNameId == -1) {
            fallbackNameId = NameResolver.resolveIndex(this);
        }

        boolean pendingInfo;
        // Restores the fields that onSaveInstanceState wrote; the keys must match it exactly. A
        // saved pendingItem means a lookup was still running, which counts as pending info.
        if (savedState != null) {
            // Restore instance state
            pendingInfo = savedState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = pendingInfo;
            lastBadUrl = savedState.getString("LastBad7Html");
            pendingItem = savedState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                pendingInfo = true;
            }

            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);

            statusText = savedState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenActionReady =
                    savedState.getBoolean("StartProgressWhenActionReady");

            refreshNeeded = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        } else {
            pendingInfo = false;
        }
        // Inspect the activity's intent
        boolean fromNotification;
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is a row index, -1 when absent; a launch from a notification does not
            // auto-start.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        autoStartPending = savedState == null && // in case we're returning, don't autoplay again
                           !fromNotification; // ignore if from a notification (already playing)

        // When the manager is idle the source is chosen here: an expandable list is loaded (max
        // age zero while info is pending), and any other list is built from the resources and
        // shown at once.
        if (!Audio57054_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                                            R.array.Audio57054_track_types,
                                            R.array.Audio57054_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                loadPlaylist(!showingTrackInfo && !pendingInfo ?
                                 PLAYLIST_MAX_LOAD_MILLISECS : 0L);
            } else {

                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio57054/playlist_3";

                expander = expander.withResources(this,
                                        R.array.Audio57054_track_files,
                                        R.array.Audio57054_track_titles,
                                        R.array.Audio57054_track_descriptions,
                                        R.array.Audio57054_track_types);

                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.playlistId = getClass().getName();

                playlist = expander.build();

                refreshList();
            }
        } else {
            // While the manager is busy its broadcast delivers the list; only a fresh start
            // recomputes the flags, since after recreation they were restored above.
            if (savedState == null) {
                refreshNeeded = playlistExpandable =
                                    Playlist.isExpandable(this, R.array.Audio57054_track_types,
                                                     R.array.Audio57054_track_files);
            }
            if (Audio57054_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Set the volume control to music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The rotation is recorded; -1 stays when no display is returned.
            displayRotation = display.getRotation();
        }
        // -1 tells applyThemeColors to take the foreground from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * -1 until onCreate reads the display rotation.
     */
    private int displayRotation = -1;
    /**
     * -1 means no track to auto-play; consumed by the connection callback or refreshList.
     */
    private int autoPlayTrack = -1;

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // A running lookup's item is saved so that recreation can reopen the progress dialog.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog shows and a scroll view is found;
        // otherwise the stored key is absent and onCreate uses 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady",
                                        progressWhenActionReady);

        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // Restored in onCreate and applied to the title view at once.
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Cleared again in onPause.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState)
    {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void setContentView()
    {
        // The layout must contain the views this class looks up, including recycler,
        // music_controls and contentAdLayout.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onToolbarSwatchReady(int headerBackground, int headerTitleColor)
    {
        // -1 means no background colour; the foreground is applied in either case.
        if (headerBackground != -1) {
            toolbarColor = headerBackground;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(headerTitleColor);
    }

    private void applyThemeColors(int foreground)
    {
        // With -1 the accent comes from the toolbar theme's primary colour; without a custom theme
        // the previous accent is kept.
        if (foreground == -1) {
            int customTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (customTheme != 0) {
                Context contextThemeWrapper = ThemeUtils.getStyle(this, customTheme);
                foreground = ThemeUtils.getPrimaryColor(contextThemeWrapper);
                accentColor = foreground;
            }
        } else {
            accentColor = foreground;
        }
        // The secondary colour equals the accent unless the toolbar theme derives one from it;
        // shuffle and repeat use it and the other controls use the accent.
        secondaryColor = accentColor;
        int customTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (customTheme != 0) {
            Context contextThemeWrapper = ThemeUtils.getStyle(this, customTheme);
            secondaryColor = ThemeUtils.getSecondaryColor(contextThemeWrapper, accentColor);
        }

        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        view = (ImageView)findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    @Override
    public void onClick(View view)
    {
        // The play, pause, stop, prev, next, shuffle and repeat views are told apart by id.
        if (view == null) return;
        int viewId = view.getId();

        if (viewId == R.id.play) {
            if (audioService != null) {
                // Hands this list to the service and plays its current index, or 0 without a list.
                audioService.setPlaylist(playlist);
                audioService.nextIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(),
                                           null,
                                           Audio57054.this,
                                           audioService.getClass());
                intent.putExtra("turtle.rnb.onlinemusic.in.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("turtle.rnb.onlinemusic.in.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }

        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                                           null,
                                           Audio57054.this,
                                           audioService.getClass());
                startService(intent);
            }

        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                                           null,
                                           Audio57054.this,
                                           audioService.getClass());
                startService(intent);
            }

        } else if (viewId == R.id.prev) {
            // Previous and next go to the service only while it plays this list; otherwise only
            // the list's current index moves and the rows redraw, without any sound.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(),
                                           null,
                                           Audio57054.this,
                                           audioService.getClass());
                startService(intent);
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
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                                           null,
                                           Audio57054.this,
                                           audioService.getClass());
                startService(intent);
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
            Playlist.ShuffleMode shuffle = getShuffleMode();
            // The toggle has two states: SEQUENTIAL goes to SHUFFLE, and any other mode goes to
            // SEQUENTIAL.
            if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
            }

        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeat = getRepeatMode();
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
            switch (repeat) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is pinned to the toolbar with its icon when enabled and removed otherwise.
        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is found only when refresh is needed; a pending animation starts now that
        // the item exists.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenActionReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            // Remove refresh item from the ActionBar
            menu.removeItem(R.id.refresh);
        }

        // Hands on to an overload of the superclass that takes the inflater and a flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entry that matches the current mode, so the options menu reflects
        // changes made with the indicator buttons.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                             R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selected = subMenu.findItem(itemId);
                if (selected != null)
                    selected.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeat = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeat) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem selected = subMenu.findItem(itemId);
                if (selected != null)
                    selected.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflated in onCreateDialog and read by onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id) {
            // Both OK and cancel clear showingTrackInfo, so a recreated activity does not reopen a
            // dialog the user closed.
            case TRACK_INFO_DIALOG_ID: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dlg, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dlg)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case GET_TRACK_INFO_DIALOG_ID: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling while a lookup runs stops it and removes the dialog, so it is built
                // fresh next time instead of reused.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancel any pending info task and dismiss the dialog
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG_ID) {
            // Each optional field shows its heading, line and text together, or hides all three
            // when the value is null or empty.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position
                        final ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            // The saved offset is applied after the view is laid out; scrolling
                            // earlier would have no content height to scroll in.
                            scroller.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scroller.scrollTo(0, trackInfoScrollY);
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
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GET_TRACK_INFO_DIALOG_ID) {
            // Live streams are queried with ShoutcastInfoTask unless the uri matches lastBadUrl. In
            // that case the empty result is shown directly.
            final AudioItem item = pendingItem;
            // The lookup starts here, on every prepare of the progress dialog; a null pendingItem
            // removes the dialog instead.
            if (item != null) {
                // A live stream is queried with the stream info task unless its URL equals
                // lastBadUrl; in that case an empty result is shown at once.
                if (item.type.isLiveStream()) {
                    if (isNewTrackInfo(item.url)) {
                        pendingItem = item;
                        ShoutcastInfoTask.Callback callback = new AudioTrackDownloadCallback(this, item);
                        ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                        infoTask = task;
                        task.execute(new String[]{item.url});
                        return;
                    }
                    showTrackInfo(item, AudioResult.none());
                    return;
                }
                pendingItem = item;
                InfoTask.Callback callback = new TrackInfoLoadedListener(this, item);
                // The info for a local asset is read from the asset file; the playlist folder goes
                // in front. For example, folder "music" and url "a.mp3" give "music/a.mp3".
                if (item.isLocalAsset()) {
                    // Get the track info from a local asset file
                    AssetHtmlTask task = new AssetHtmlTask(callback);
                    infoTask = task;
                    try {
                        String path = item.url;
                        String folder = playlist.folder;
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new TrackInfoRefreshRunnable(this, item));
                        }
                        return;
                    }
                }
                // Any other track is fetched from its URL by RemoteInfoTask.
                RemoteInfoTask task = new RemoteInfoTask(callback);
                infoTask = task;
                task.execute(new String[]{item.url});
                return;
            }
            // Posted so that the removal runs after onPrepareDialog has finished with this dialog.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(GET_TRACK_INFO_DIALOG_ID);
                    }
                });
            }
        }
    }

    private static void fillTrackInfo(Audio57054 activity, AudioItem item, AudioResult result)
    {
        // A real result adds the stream title under the track title, after a blank line, and
        // builds the stream block from status, listeners, peak, maximum and bitrate lines joined
        // by the system line separator. For example, online 1 selects the online status text.
        if (result != null && result != AudioResult.none()) {
            String newLine = System.getProperty("line.separator");
            activity.trackInfoTitle = result.getTitle().length() > 0 ?
                    item.title + newLine + newLine + result.getTitle() : item.title;
            activity.trackInfoShoutcast =
                    activity.getString(result.online != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) + newLine +
                            activity.getString(R.string.metadata_current_listeners,
                                    result.currentListeners, result.totalListeners) + newLine +
                            activity.getString(R.string.metadata_peak_listeners,
                                    result.peakListeners) + newLine +
                            activity.getString(R.string.metadata_max_listeners,
                                    result.maxListeners) + newLine +
                            activity.getString(R.string.metadata_bitrate,
                                    result.bitrate);
        } else {
            activity.trackInfoTitle =
                    item.title;
            activity.trackInfoShoutcast = "";
        }
        // Artist, album and year are always emptied, so onPrepareDialog hides those fields; the
        // description comes from the item.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription =
                item.description;
    }

    void showTrackInfo(final AudioItem item, final AudioResult result) {
        // The request state is cleared at once, while the dialog changes are posted to the main
        // thread: remove the progress dialog, fill the fields, reset the scroll and show the info
        // dialog.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG_ID);
                    fillTrackInfo(Audio57054.this, item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewTrackInfo(item.url);
                }
            });
        }
    }

    /** Forgets the finished track info lookup and its item. */
    void clearTrackInfoRequest() {
        infoTask = null;
        pendingItem = null;
    }

    /** The track info text is shown from its top. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Returns false for a null path and for the path stored in lastBadUrl.
     */
    private boolean isNewTrackInfo(String path)
    {
        return path != null && !path.equals(lastBadUrl);
    }

    @Override
    public void onDestroy()
    {
        // The running lookup is cancelled; the services were already unbound in onStop.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * The running info lookup; cancelled by the progress dialog's cancel and by onDestroy, and
     * cleared by showTrackInfo and clearTrackInfoRequest.
     */
    InfoTask infoTask;
    /**
     * The item whose info is requested; saved as a parcelable so the progress dialog can restart
     * the lookup after recreation.
     */
    AudioItem pendingItem;

    /**
     * volatile so a value written on one thread is seen by isNewTrackInfo on another; it is saved
     * under the key LastBad7Html.
     */
    volatile String lastBadUrl;

    // Called when the options menu is invoked
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls to the current index only when the list has a current item; otherwise a
                // toast says there is no current track.
                if (playlist != null && playlist.getCurrentItem() != null) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.refresh: {
                // The scroll position is saved before expanding so refreshList can return to it
                // when the expanded list arrives.
                saveScrollState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // The repeat items are consumed only when a list exists; otherwise they go to the
            // superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share: {
                String text = "";
                // The service's track is preferred: its title unless empty or no_track, then its
                // URL after a space. Without a track the playlist's current item is described
                // instead.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getCurrentTitle();
                    if (title != null &&
                            title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {

                        text = getString(R.string.listening_to, title);
                    }

                    // Append the URL of a remote track
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.hasUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += current.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeTrack(playlist.getCurrentItem());
                }
                // If there's no description, use the app name
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                        NameResolver.resolve(this, fallbackNameId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle items set the mode but leave handled false, so the superclass also
            // receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                                                null,
                                                Audio57054.this,
                                                audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // Unhandled items, and the shuffle items, are passed on to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    private void refreshList()
    {
        // Without the list view nothing runs, auto-play included.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The adapter is created once with this activity as all three listeners; later calls
            // only swap the playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio57054));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls to the index stored by saveScrollState on every refresh.
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this plays when the service is stopped, or when it
                // is paused on another list. Paused on this list, or playing anything, prevents
                // it.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                // The requested index is cleared whether or not it played, so it never fires
                // twice.
                autoPlayTrack = -1;
            } else {
                // Without a pending auto-start this returns before the flag reset, which is
                // harmless because the flag is already false.
                if (!autoStartPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoStartPending = false;
        }
    }

    private void restoreScrollPosition()
    {
        // Set the scroll position from the saved list index
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to row 0 when nothing was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveScrollState()
    {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, as with an empty or not yet laid out list, is saved as 0.
            int useIndex = listIndex != RecyclerView.NO_POSITION ? listIndex : 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", useIndex);
                    // Save the playlist's current play state and index
                    if (playlist != null) {
                        // The playback state name and current index are saved with the row so this
                        // state is stored too; without a playlist only the row is written.
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }
}
