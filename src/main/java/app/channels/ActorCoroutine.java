package app.channels;

import E0.J_2;

final class ActorCoroutine extends ChannelWrapper implements ActorChannel {

    public ActorCoroutine(l0.g_2 context, Channel channel) {
        super(context, channel, true, true);
    }

    /**
     * Only when the delegate was already closed and the failure was not handled does the cause go
     * to J_2.a along with the context.
     */
    protected void H0(Throwable cause, boolean handled) {
        if (!this.getDelegate().close(cause)) {
            if (!handled) {
                J_2.a(this.getContext(), cause);
            }
        }

    }

    public void I0(Object value) {

        this.closeOnCompletion((h0.r) value);
    }

    /**
     * Normal completion closes the delegate with no cause. The value itself is not used.
     */
    protected void closeOnCompletion(h0.r value) {
        SendChannel.SendChannelDefaults.close(this.getDelegate(), null, 1, null);
    }

    public boolean isActive() {
        return super.isActive();
    }
}
