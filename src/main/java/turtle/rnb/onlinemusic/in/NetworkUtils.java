package turtle.rnb.onlinemusic.in;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state checks without a Context argument. They use the application context that
 * AndromoActivity.onCreate hands over with init, so a screen must have been created first.
 */
final class NetworkUtils {

    private static Context appContext;

    static void init(Context applicationContext) {
        appContext = applicationContext;
    }

    /** The application context given to init. */
    static Context getContext() {
        return appContext;
    }

    static boolean isNetworkAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    /** Connected through Wi-Fi. */
    static boolean isWifi() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** Queued downloads may start: they do once there is a connection. */
    static boolean isAutoDownloadEnabled() {
        return isNetworkAvailable();
    }

    private static NetworkInfo activeNetwork() {
        ConnectivityManager cm = (ConnectivityManager)appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }
}
