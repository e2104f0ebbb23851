package sync;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

public interface Mutex {
    Object lock(Object obj, Continuation<? super Unit> $completion);

    boolean tryLock(Object owner);

    void unlock(Object owner);

    public static final class DefaultImpls {
        /**
         * Bit 1 of the mask marks an omitted owner, which becomes null. A non-null last argument
         * means a super call, which is rejected.
         */
        public static boolean tryLock$default(Mutex mutex, Object obj, int i, Object obj2) {
            if (obj2 != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: tryLock");
            }
            if ((i & 1) != 0) {
                obj = null;
            }
            return mutex.tryLock(obj);
        }

        /**
         * Same default handling as tryLock: an omitted owner is passed as null.
         */
        public static void unlock$default(Mutex mutex, Object obj, int i, Object obj2) {
            if (obj2 != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: unlock");
            }
            if ((i & 1) != 0) {
                obj = null;
            }
            mutex.unlock(obj);
        }
    }
}
