package sync;

import kotlinx.coroutines.internal.Segment;

import kotlin.coroutines.CoroutineContext;

import java.util.concurrent.atomic.AtomicReferenceArray;

public final class SemaphoreSegment extends Segment<SemaphoreSegment> {

    public final AtomicReferenceArray<Object> slots;

    public SemaphoreSegment(long id, SemaphoreSegment prev, int pointers) {
        super(id, prev, pointers);
        // One slot per position, sized from the shared segment size so it always matches
        // getNumberOfSlots.
        this.slots = new AtomicReferenceArray<>(SemaphoreKt.getSegmentSize());
    }

    public final AtomicReferenceArray<Object> getSlots() {
        return this.slots;
    }

    @Override
    public int getNumberOfSlots() {
        return SemaphoreKt.getSegmentSize();
    }

    @Override
    public void onCancellation(int index, Throwable cause, CoroutineContext context) {
        // The cancelled waiter's slot is overwritten with the cancelled marker before the segment
        // is told a slot was cleaned, so a release skips it.
        getSlots().set(index, SemaphoreKt.getCancelled());
        onSlotCleaned();
    }

    @Override
    public String toString() {
        return "SemaphoreSegment[id=" + id + ", hashCode=" + hashCode() + ']';
    }
}
