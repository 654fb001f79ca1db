package cloud.eltalio.kanikaracakuranmp3;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out ids (request codes, notification ids) that differ on each call. */
final class IdGenerator {
    /**
     * Process-wide and restarts at 0 with the process; wraps to negative after Integer.MAX_VALUE
     * calls.
     */
    private static final AtomicInteger lastId = new AtomicInteger(0);

    private IdGenerator() {
    }

    /** A new id on each call: 1, 2, 3, ... */
    static int next() {
        return lastId.incrementAndGet();
    }
}
