package app.channels;

import kotlinx.coroutines.CoroutineExceptionHandlerKt;

final class ActorCoroutine extends ChannelWrapper implements ActorChannel {

    public ActorCoroutine(kotlin.coroutines.CoroutineContext context, Channel channel) {
        super(context, channel, true, true);
    }

    /**
     * Only when the delegate was already closed and the failure was not handled does the cause go
     * to handleCoroutineException along with the context.
     */
    protected void onCancelled(Throwable cause, boolean handled) {
        if (!this.getDelegate().close(cause)) {
            if (!handled) {
                CoroutineExceptionHandlerKt.handleCoroutineException(this.getContext(), cause);
            }
        }

    }

    public void onCompleted(Object value) {

        this.closeOnCompletion((kotlin.Unit) value);
    }

    /**
     * Normal completion closes the delegate with no cause. The value itself is not used.
     */
    protected void closeOnCompletion(kotlin.Unit value) {
        SendChannel.SendChannelDefaults.close(this.getDelegate(), null, 1, null);
    }

    public boolean isActive() {
        return super.isActive();
    }
}
