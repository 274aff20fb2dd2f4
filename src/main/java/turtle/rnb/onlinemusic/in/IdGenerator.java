package turtle.rnb.onlinemusic.in;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes, a different one on every call, so PendingIntents do not replace each other. */
final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    static int next() {
        return lastId.incrementAndGet();
    }
}
