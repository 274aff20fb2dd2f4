package turtle.rnb.onlinemusic.in;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.locks.LockSupport;

import server.StreamServer;

/**
 * Plays the system's part for the app's services in Robolectric, which only records startService
 * and bindService: binds the player and the cache service, and delivers every started intent to
 * its service, letting each IntentService's worker finish before it is destroyed.
 */
final class Host {

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService player;
    final AudioCacheService cache;
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private int startId;

    Host() {
        // Each host is a new process: the support library's broadcast manager is a static
        // singleton that would otherwise keep the receivers of earlier tests' screens.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // The host's player takes every source the app gives it: a minute of audio, ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        player = (AudioService)controller(AudioService.class.getName()).get();
        cache = (AudioCacheService)controller(AudioCacheService.class.getName()).get();
        Intent cacheIntent = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
                new ComponentName(app, AudioCacheService.class), cache.onBind(cacheIntent));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                player.onBind(new Intent(player.getPlayAction())));
    }

    /** Runs the main looper and every started service until nothing is left to do. */
    Host run() {
        for (int round = 0; round < 200; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null && isBind(intent)) {
                continue;
            } else if (intent != null) {
                controller(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
            } else if (!finishWorkers() && shadowOf(Looper.getMainLooper()).isIdle()) {
                return this;
            }
        }
        throw new AssertionError("the app's services never came to rest");
    }

    /**
     * Robolectric records bindService intents among the started ones. The app binds the player
     * with its START action and the cache service with no action; every other intent is a start.
     */
    private static boolean isBind(Intent intent) {
        return intent.getAction() == null ? intent.getComponent().getClassName().equals(AudioCacheService.class.getName())
                : intent.getAction().equals("turtle.rnb.onlinemusic.in.audio.action.START");
    }

    /** The stand-in stream server on the tracks' port, or null when one (the README's) already runs there. */
    static StreamServer startServer() throws IOException {
        try {
            StreamServer server = new StreamServer(8765, new File("stubs/server/files"), 32, 128, "Stand-in song");
            server.start();
            return server;
        } catch (BindException e) {
            return null;
        }
    }

    /** The rows a screen's list shows, laid out on a phone-sized screen. */
    static List<View> rows(Activity screen) {
        RecyclerView list = layOut(screen, 1920);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /** A screen's list, laid out in a phone-wide window the given number of pixels high. */
    static RecyclerView layOut(Activity screen, int height) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, height);
        return list;
    }

    /** The running instance of a service, for a test that inspects it. */
    <T extends Service> T get(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        return controller == null ? null : type.cast(controller.get());
    }

    private ServiceController<? extends Service> controller(String className) {
        ServiceController<? extends Service> controller = services.get(className);
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.put(className, controller);
        }
        return controller;
    }

    /** Waits for the AsyncTasks and each IntentService's queue; destroys the services that stopped. */
    private boolean finishWorkers() {
        boolean ran = false;
        ThreadPoolExecutor pool = (ThreadPoolExecutor)AsyncTask.THREAD_POOL_EXECUTOR;
        for (long end = System.currentTimeMillis() + 20000; pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("an AsyncTask never ended");
            }
            ran = true;
            LockSupport.parkNanos(5000000);
        }
        for (Iterator<ServiceController<? extends Service>> it = services.values().iterator(); it.hasNext();) {
            ServiceController<? extends Service> controller = it.next();
            if (controller.get() instanceof IntentService) {
                Looper looper = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
                shadowOf(looper).idle();
                if (shadowOf(controller.get()).isStoppedBySelf()) {
                    controller.destroy();
                    it.remove();
                    ran = true;
                }
            }
        }
        return ran;
    }
}
