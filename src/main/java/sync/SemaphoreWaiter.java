/*
 * Presents the coroutine semaphore implementation as a Releasable, passing the permit counts
 * straight through.
 */
package sync;

import kotlinx.coroutines.sync.SemaphoreImpl;

public final class SemaphoreWaiter extends SemaphoreImpl implements Releasable {
    public SemaphoreWaiter(int permits, int acquiredPermits) {
        super(permits, acquiredPermits);
    }
}
