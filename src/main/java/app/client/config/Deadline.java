/*
 * Tracks a point on a nanosecond clock and reports the whole milliseconds left before it; the
 * clock can be swapped through nanoTimeSource.
 */
package app.client.config;

import kotlin.jvm.functions.Function0;

import kotlin.ranges.RangesKt;

import java.util.concurrent.TimeUnit;

public final class Deadline {

    public final long deadlineNanos;

    public final Function0<Long> nanoTimeSource;

    public Deadline(long timeoutMillis) {

        this(System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis), NanoTimeSource.INSTANCE);

    }

    public Deadline(long deadlineNanos, Function0<Long> nanoTimeSource) {

        this.deadlineNanos = deadlineNanos;

        this.nanoTimeSource = nanoTimeSource;

    }

    /**
     * Never extends this deadline. The result is now plus the smaller of the clamped timeout and
     * the remaining time. Example: with 300 ms left, limitTo(500) gives 300 ms and limitTo(-5)
     * gives 0.
     */
    public final Deadline limitTo(long timeoutMillis) {

        return new Deadline(this.nanoTimeSource.invoke().longValue() + TimeUnit.MILLISECONDS.toNanos(Math.min(RangesKt.coerceAtLeast(timeoutMillis, 0L), remainingMillis())), this.nanoTimeSource);

    }

    public final long remainingMillis() {

        // Truncates to whole milliseconds and clamps at 0, so a passed deadline reports 0 rather
        // than a negative value.
        return RangesKt.coerceAtLeast(TimeUnit.NANOSECONDS.toMillis(this.deadlineNanos - this.nanoTimeSource.invoke().longValue()), 0L);

    }

}
