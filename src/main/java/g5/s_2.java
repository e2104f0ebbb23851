package g5;

import D4.Unit;

import H4.Continuation;

import I4.IntrinsicsKt__IntrinsicsKt;

import e5.SendChannel;

import f5.FlowCollector;

public final class s_2<T> implements FlowCollector<T> {
    public final SendChannel<T> a;

    public s_2(SendChannel<? super T> channel) {
        this.a = (SendChannel<T>) channel;
    }

    @Override
    public Object emit(T value, Continuation<? super Unit> completion) {
        Object it = this.a.send(value, completion);
        return it == IntrinsicsKt__IntrinsicsKt.getCOROUTINE_SUSPENDED() ? it : Unit.INSTANCE;
    }
}
