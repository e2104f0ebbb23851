package sync;

import kotlinx.coroutines.internal.Symbol;
import kotlinx.coroutines.internal.SystemPropsKt;

/**
 * Adapter for the constants that kotlinx.coroutines.sync.SemaphoreKt keeps private: the segment
 * size (same system property and default) and the TAKEN marker.
 */
final class SemaphoreKt {
    private static final int SEGMENT_SIZE = SystemPropsKt.systemProp("kotlinx.coroutines.semaphore.segmentSize", 16, 1, Integer.MAX_VALUE);
    private static final Symbol TAKEN = new Symbol("TAKEN");

    static int getSegmentSize() {
        return SEGMENT_SIZE;
    }

    static Symbol getTaken() {
        return TAKEN;
    }
}
