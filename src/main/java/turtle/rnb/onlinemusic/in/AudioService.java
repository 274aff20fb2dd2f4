package turtle.rnb.onlinemusic.in;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The player the screens bind and drive. It plays the current track of its playlist with a
 * MediaPlayer (a remote file or live stream by URL, a bundled asset, or the downloaded copy the
 * shared cache holds), reports through local broadcasts, and stays in the foreground while it
 * plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Stopped, Playing, Paused }

    static final String ACTION_PLAY = "turtle.rnb.onlinemusic.in.audio.action.PLAY";
    static final String ACTION_PAUSE = "turtle.rnb.onlinemusic.in.audio.action.PAUSE";
    static final String ACTION_STOP = "turtle.rnb.onlinemusic.in.audio.action.STOP";
    static final String ACTION_PREV = "turtle.rnb.onlinemusic.in.audio.action.PREV";
    static final String ACTION_NEXT = "turtle.rnb.onlinemusic.in.audio.action.NEXT";

    static final String BROADCAST_STATE_CHANGED = "turtle.rnb.onlinemusic.in.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "turtle.rnb.onlinemusic.in.broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "turtle.rnb.onlinemusic.in.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "turtle.rnb.onlinemusic.in.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "turtle.rnb.onlinemusic.in.broadcast.ERROR";

    static final String EXTRA_TRACK_INDEX = "turtle.rnb.onlinemusic.in.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "turtle.rnb.onlinemusic.in.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "turtle.rnb.onlinemusic.in.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "turtle.rnb.onlinemusic.in.extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = "turtle.rnb.onlinemusic.in.extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "turtle.rnb.onlinemusic.in.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = "turtle.rnb.onlinemusic.in.extra.STATE";
    static final String EXTRA_SEEK_POSITION = "turtle.rnb.onlinemusic.in.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "turtle.rnb.onlinemusic.in.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "turtle.rnb.onlinemusic.in.extra.ERROR_MESSAGE";

    /** The shared cache file the screens switch the cache service to. */
    private static final String CACHE_FILE = "audio_cache.dat";
    private static final String CHANNEL_ID = "audio_player";

    /** The running instance, for the managers' static hooks. Main thread only. */
    private static AudioService instance;

    /**
     * The track index a requested playlist is played from once it arrives (see autoPlay). Every
     * screen resets it to 0 when it hands the service a playlist.
     */
    public int nextIndex;
    /**
     * True while a "play after download" waits for its playlist to be loaded: the playlist with
     * id requestedPlaylistId is then played from nextIndex. Cleared by setAutoPlay(false).
     */
    private boolean autoPlay;
    private String requestedPlaylistId;
    private String requestedTitle;
    private BroadcastReceiver loadReceiver;

    private Playlist playlist;
    /** The track the player is on; it stays set after a stop. */
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    private boolean prepared;
    /** The player reads from the network, not from a downloaded copy or an asset. */
    private boolean streaming;
    private int playerType;
    private LocalBroadcastManager broadcastManager;
    private Handler handler;
    private boolean channelCreated;

    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, getPosition());
            broadcast(intent);
            if (state == PlaybackState.Playing) {
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        handler = new Handler(Looper.getMainLooper());
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (ACTION_PLAY.equals(action)) {
                onPlayCommand(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                cancelRequest();
                stop();
                stopSelf();
            } else if (ACTION_PREV.equals(action)) {
                moveTo(false);
            } else if (ACTION_NEXT.equals(action)) {
                moveTo(true);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        cancelRequest();
        handler.removeCallbacks(positionTicker);
        releasePlayer();
        stopForeground(true);
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the list to play from; playback goes on until the next play command. A list that is
     * left behind no longer shows as playing.
     */
    public void setPlaylist(Playlist newPlaylist) {
        if (playlist != null && playlist != newPlaylist && !playlist.isSameAs(newPlaylist)) {
            playlist.playbackState = PlaybackState.Stopped;
        }
        playlist = newPlaylist;
    }

    public void setAutoPlay(boolean autoPlay) {
        if (!autoPlay) {
            cancelRequest();
        }
        this.autoPlay = autoPlay;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getCurrentTitle() {
        return (currentItem != null && currentItem.title != null) ? currentItem.title : "";
    }

    public boolean hasTrack() {
        return state != PlaybackState.Stopped && currentItem != null;
    }

    /** Position in ms, -1 when no track is ready. */
    public int getPosition() {
        return (player != null && prepared) ? player.getCurrentPosition() : -1;
    }

    /** Duration in ms, -1 when unknown. */
    public int getDuration() {
        return (player != null && prepared) ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return state != PlaybackState.Stopped && streaming;
    }

    public void seekTo(int position) {
        if (player != null && prepared) {
            player.seekTo(position);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Called by a playlist manager on its worker thread with a playlist it has just loaded. */
    public static void onPlaylistLoaded(Playlist loaded) {
        postPlaylist(loaded);
    }

    /**
     * Called by a playlist manager on its worker thread when it has expanded a playlist. It is
     * given the expanded list, which is taken only if it holds the track being played.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
        postPlaylist(expanded);
    }

    private static void postPlaylist(final Playlist newPlaylist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null) {
                    instance.takePlaylist(newPlaylist);
                }
            }
        });
    }

    /**
     * A requested playlist is played from nextIndex. Otherwise a newer copy of the playlist being
     * played replaces it, on the same track and with the same modes.
     */
    private void takePlaylist(Playlist newPlaylist) {
        if (newPlaylist == null || newPlaylist.size() == 0 || newPlaylist == playlist) {
            return;
        }
        if (autoPlay && requestedPlaylistId != null && requestedPlaylistId.equals(newPlaylist.id)) {
            int index = nextIndex;
            String title = requestedTitle;
            cancelRequest();
            setPlaylist(newPlaylist);
            play(index, title);
            return;
        }
        if (playlist == null || !playlist.isSameAs(newPlaylist)) {
            return;
        }
        if (currentItem != null) {
            int index = newPlaylist.indexOfUrl(currentItem.url);
            if (index < 0) {
                return;
            }
            newPlaylist.setCurrentIndex(index);
        }
        newPlaylist.repeatMode = playlist.repeatMode;
        newPlaylist.shuffleMode = playlist.shuffleMode;
        newPlaylist.playbackState = state;
        playlist = newPlaylist;
    }

    /**
     * TRACK_INDEX picks the track (-1: the current one, resumed when paused). A play that follows
     * a download names its playlist; when the service holds another one, that playlist is loaded
     * first through the manager's load intent.
     */
    private void onPlayCommand(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String title = intent.getStringExtra(EXTRA_TITLE);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            requestPlaylist(intent, playlistId, index, title);
        } else {
            play(index, title);
        }
    }

    private void requestPlaylist(Intent intent, String playlistId, int index, String title) {
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (loadIntent == null) {
            return;
        }
        cancelRequest();
        requestedPlaylistId = playlistId;
        requestedTitle = title;
        nextIndex = index;
        autoPlay = true;
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        if (prefix != null) {
            // A load that finds nothing ends the request, so a later load does not start playback.
            loadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent received) {
                    cancelRequest();
                }
            };
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(loadReceiver, filter);
        }
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            cancelRequest();
        }
    }

    private void cancelRequest() {
        autoPlay = false;
        requestedPlaylistId = null;
        requestedTitle = null;
        if (loadReceiver != null) {
            broadcastManager.unregisterReceiver(loadReceiver);
            loadReceiver = null;
        }
    }

    private void play(int index, String title) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        index = findTitle(index, title);
        playlist.setCurrentIndex(index);
        if (state != PlaybackState.Stopped && AudioItem.isSameItem(playlist.getItem(index), currentItem)) {
            if (state == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        startTrack();
    }

    /** The track at index, or the one with the given title if the index now holds another. */
    private int findTitle(int index, String title) {
        if (title == null || title.equals(playlist.getItem(index).title)) {
            return index;
        }
        for (int i = 0; i < playlist.size(); i++) {
            if (title.equals(playlist.getItem(i).title)) {
                return i;
            }
        }
        return index;
    }

    private void moveTo(boolean next) {
        if (playlist == null) {
            return;
        }
        boolean moved = next ? playlist.advance(Playlist.AdvanceReason.MANUAL) : playlist.previous();
        if (moved) {
            startTrack();
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            // onPrepared then leaves the player paused.
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        if (prepared) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            setState(PlaybackState.Preparing);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    /** Prepares the playlist's current track; onPrepared starts it. */
    private void startTrack() {
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        if (currentItem == null) {
            setState(PlaybackState.Stopped);
            return;
        }
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            setDataSource(currentItem);
        } catch (IOException | IllegalArgumentException e) {
            fail();
            return;
        }
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        Intent textIntent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, getCurrentTitle());
        broadcast(textIntent);
        setState(PlaybackState.Preparing);
        player.prepareAsync();
    }

    private void setDataSource(AudioItem item) throws IOException {
        streaming = false;
        if (item.isLocalAsset()) {
            String folder = playlist.folder;
            String path = (folder != null && folder.length() > 0) ? folder + "/" + item.url : item.url;
            AssetFileDescriptor afd = getAssets().openFd(path);
            try {
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                afd.close();
            }
        } else {
            String downloaded = getDownloadedFile(item.url);
            if (downloaded != null) {
                player.setDataSource(downloaded);
            } else {
                streaming = true;
                player.setDataSource(item.url);
            }
        }
    }

    /** The path of the cache's downloaded copy of url, or null when there is none. */
    private static String getDownloadedFile(String url) {
        AudioCacheMap cache = AudioCacheService.findCache(CACHE_FILE);
        if (cache == null || url == null || !cache.isCached(url)) {
            return null;
        }
        String path = cache.getFilePath(url);
        return (path != null && path.length() > 0 && new File(path).exists()) ? path : null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        prepared = true;
        if (state == PlaybackState.Preparing) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            startTrack();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail();
        }
        return true;
    }

    /** Stops and reports that the current track cannot be played. */
    private void fail() {
        String title = getCurrentTitle();
        stop();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_error_playing, title));
        broadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        handler.removeCallbacks(positionTicker);
        if (newState == PlaybackState.Playing) {
            handler.post(positionTicker);
        }
        if (newState == PlaybackState.Playing || newState == PlaybackState.Preparing) {
            startForeground(R.id.audio_player_notification, buildNotification());
        } else {
            stopForeground(newState == PlaybackState.Stopped);
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    private android.app.Notification buildNotification() {
        if (!channelCreated && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
            channelCreated = true;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_play)
                .setContentTitle(getCurrentTitle())
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setOngoing(true)
                .setShowWhen(false);
        // The tap opens the screen that owns the playlist; fromNotification keeps it from
        // starting a track of its own.
        if (playlist != null && playlist.playlistId != null && playlist.playlistId.length() > 0) {
            Intent screenIntent = new Intent();
            screenIntent.setClassName(this, playlist.playlistId);
            screenIntent.putExtra("fromNotification", true);
            screenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            builder.setContentIntent(PendingIntent.getActivity(this, 0, screenIntent, flags));
        }
        return builder.build();
    }
}
