package turtle.rnb.onlinemusic.in;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind. Clients reach the service through serviceRef,
 * a weak reference, so a binder kept by a client does not keep the service alive; get() may
 * therefore return null.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
