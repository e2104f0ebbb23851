package sync;

import kotlinx.coroutines.internal.Symbol;
import kotlinx.coroutines.internal.SystemPropsKt;

/**
 * Adapter for the constants that kotlinx.coroutines.sync.SemaphoreKt keeps private: the segment
 * size (same system property and default) and the CANCELLED marker.
 */
final class SemaphoreKt {
    /**
     * Read once at class load. The property may set any value from 1 to Integer.MAX_VALUE, and the
     * default is 16.
     */
    private static final int SEGMENT_SIZE = SystemPropsKt.systemProp("kotlinx.coroutines.semaphore.segmentSize", 16, 1, Integer.MAX_VALUE);
    private static final Symbol CANCELLED = new Symbol("CANCELLED");

    static int getSegmentSize() {
        return SEGMENT_SIZE;
    }

    static Symbol getCancelled() {
        return CANCELLED;
    }
}
