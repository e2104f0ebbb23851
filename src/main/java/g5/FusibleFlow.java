package g5;

import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

import kotlinx.coroutines.channels.BufferOverflow;

import kotlinx.coroutines.flow.Flow;

public interface FusibleFlow<T> extends Flow<T> {
    /**
     * Returns a flow with these settings and never changes this one.
     */
    Flow<T> fuse(CoroutineContext context, int capacity, BufferOverflow onBufferOverflow);

    public static final class DefaultImpls {
        /**
         * Default-argument bridge for fuse. Mask bit 1 gives an empty context, bit 2 a capacity of
         * -3, and bit 4 SUSPEND. A non-null thisMarker marks a super call with defaults, which
         * always throws UnsupportedOperationException.
         */
        public static Flow fuse$default(
                FusibleFlow flow,
                CoroutineContext context,
                int capacity,
                BufferOverflow onBufferOverflow,
                int mask,
                Object thisMarker
        ) {
            // Checked first, so defaults are never filled in for a super call.
            if (thisMarker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: fuse");
            } else {
                if ((mask & 1) != 0) {
                    context = (CoroutineContext) EmptyCoroutineContext.INSTANCE;
                }

                if ((mask & 2) != 0) {
                    capacity = -3;
                }

                if ((mask & 4) != 0) {
                    onBufferOverflow = BufferOverflow.SUSPEND;
                }

                // After the defaults, the concrete fuse always receives all three arguments, e.g.
                // mask 3 gives an empty context and capacity -3.
                return flow.fuse(context, capacity, onBufferOverflow);
            }
        }
    }
}
