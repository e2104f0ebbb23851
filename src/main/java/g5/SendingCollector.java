/*
 * Flow collector that forwards each emitted value to a SendChannel, so emit suspends whenever send
 * does.
 */
package g5;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.channels.SendChannel;

import kotlinx.coroutines.flow.FlowCollector;

public final class SendingCollector<T> implements FlowCollector<T> {
    public final SendChannel<T> channel;

    public SendingCollector(SendChannel<? super T> channel) {
        this.channel = (SendChannel<T>) channel;
    }

    @Override
    public Object emit(T value, Continuation<? super Unit> completion) {
        Object it = this.channel.send(value, completion);
        // COROUTINE_SUSPENDED is passed on as is; a completed send is reported as Unit.
        return it == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? it : Unit.INSTANCE;
    }
}
