package g5;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.channels.SendChannel;

import kotlinx.coroutines.flow.FlowCollector;

public final class s_2<T> implements FlowCollector<T> {
    public final SendChannel<T> a;

    public s_2(SendChannel<? super T> channel) {
        this.a = (SendChannel<T>) channel;
    }

    @Override
    public Object emit(T value, Continuation<? super Unit> completion) {
        Object it = this.a.send(value, completion);
        return it == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? it : Unit.INSTANCE;
    }
}
