/*
 * Holds at most one Slot that describes the latest surface render request, and decides when a
 * repeated request can reuse it. obtainSlot returns the cached slot when every identity field
 * matches, and otherwise replaces it. markConsumed turns the slot to consumed when a new non-zero
 * token differs from the stored one. matchesSlot then reports whether an identical request falls
 * on that consumed slot. clear drops the slot, so the next obtainSlot builds a fresh one.
 */
package app.rtc;

import kotlin.jvm.internal.Intrinsics;

/**
 * Caches surface render requests to avoid duplicate setup when the same slot is re-requested.
 */
public final class SurfaceSlotCache {
    public Slot slot;

    public final Slot obtainSlot(int generation, String roomId, int uid, Object canvas, Object extra, Long token) {
        Intrinsics.checkNotNullParameter(roomId, "roomId");
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        Slot current = slot;
        // canvas and extra are compared by reference. A cached slot without a token is replaced
        // once a token arrives, but a cached token is kept when a later request passes null or
        // another token. For example, cached token 7 and requested token 9 return the same slot,
        // which still holds 7.
        if (current == null
           || current.getGeneration() != generation
           || !Intrinsics.areEqual(current.getRoomId(), roomId)
           || current.getUid() != uid
           || current.getCanvas() != canvas
           || current.getExtra() != extra
           || (current.getToken() == null && token != null)) {
            // A new slot starts unconsumed, so replacing the slot also resets the consumed state.
            current = new Slot(generation, roomId, uid, canvas, extra, token);
            slot = current;
        }
        return current;
    }

    public final boolean markConsumed(Slot target, Long token) {
        Intrinsics.checkNotNullParameter(target, "target");
        // Only the currently cached slot can be consumed; a slot already replaced by obtainSlot or
        // clear is ignored.
        if (slot != target) {
            return false;
        }
        // An already consumed slot returns false, so each slot yields true at most once.
        if (target.isConsumed()) {
            return false;
        }
        if (target.getExtra() == null) {
            return false;
        }
        Long existingToken = target.getToken();
        if (existingToken == null) {
            return false;
        }
        // A null or zero token is never counted as a new frame.
        if (token == null || token == 0L) {
            return false;
        }
        // Long values are compared with equals. With a stored token of 5, a reported 5 returns
        // false and a reported 6 consumes the slot.
        if (Intrinsics.areEqual(token, existingToken)) {
            return false;
        }
        target.setConsumed(true);
        return true;
    }

    public final void clear() {
        slot = null;
    }

    public final boolean matchesSlot(int generation, String roomId, int uid, Object canvas, Object extra) {
        Slot current = slot;
        // Only a consumed slot with a non-null extra matches; canvas and extra must be the very
        // same objects.
        return current != null
           && current.isConsumed()
           && current.getGeneration() == generation
           && Intrinsics.areEqual(current.getRoomId(), roomId)
           && current.getUid() == uid
           && current.getCanvas() == canvas
           && current.getExtra() == extra
           && extra != null;
    }

    public final Slot getSlot() {
        return slot;
    }

    /**
     * Single cached slot metadata. Marked consumed once a different non-zero token is reported for it.
     */
    public static final class Slot {
        public final int generation;
        public final String roomId;
        public final int uid;
        public final Object canvas;
        public final Object extra;
        public final Long token;
        public boolean consumed;

        public Slot(int generation, String roomId, int uid, Object canvas, Object extra, Long token) {
            Intrinsics.checkNotNullParameter(roomId, "roomId");
            Intrinsics.checkNotNullParameter(canvas, "canvas");
            this.generation = generation;
            this.roomId = roomId;
            this.uid = uid;
            this.canvas = canvas;
            this.extra = extra;
            this.token = token;
        }

        public final int getGeneration() {
            return generation;
        }

        public final String getRoomId() {
            return roomId;
        }

        public final int getUid() {
            return uid;
        }

        public final Object getCanvas() {
            return canvas;
        }

        public final Object getExtra() {
            return extra;
        }

        public final Long getToken() {
            return token;
        }

        public final boolean isConsumed() {
            return consumed;
        }

        public final void setConsumed(boolean consumed) {
            this.consumed = consumed;
        }
    }
}
