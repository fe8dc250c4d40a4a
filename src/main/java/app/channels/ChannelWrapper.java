package app.channels;

import E0.C0_2;

import java.util.concurrent.CancellationException;

import kotlinx.coroutines.JobCancellationException;

/**
 * Every send and receive operation goes straight to the delegate. Cancellation is the one case
 * that also acts on this wrapper.
 */
public abstract class ChannelWrapper extends E0.a_2 implements Channel {
    private final Channel delegate;

    public ChannelWrapper(l0.g_2 context, Channel delegate, boolean parentFlag, boolean activeFlag) {
        super(context, parentFlag, activeFlag);
        this.delegate = delegate;
    }

    /**
     * The delegate is cancelled first, then the same exception is passed to D, so both report one
     * cause.
     */
    public void F(Throwable cause) {
        CancellationException exception = C0_2.z0(this, cause, null, 1, null);
        this.delegate.cancel(exception);
        this.D(exception);
    }

    protected final Channel getDelegate() {
        return this.delegate;
    }

    public ChannelIterator iterator() {
        return this.delegate.iterator();
    }

    public Object receive(l0.d_2 continuation) {
        return this.delegate.receive(continuation);
    }

    /**
     * Once cancelled, later calls do nothing. A null cause is replaced by a
     * JobCancellationException.
     */
    public final void cancel(CancellationException cause) {
        if (!this.isCancelled()) {
            if (cause == null) {
                cause = new JobCancellationException(C0_2.t(this), null, this);
            }

            this.F(cause);
        }

    }

    public Object tryReceive() {
        return this.delegate.tryReceive();
    }

    public boolean close(Throwable cause) {
        return this.delegate.close(cause);
    }

    public void invokeOnClose(u0.l_2 handler) {
        this.delegate.invokeOnClose(handler);
    }

    public Object send(Object element, l0.d_2 continuation) {
        return this.delegate.send(element, continuation);
    }

    public Object trySend(Object element) {
        return this.delegate.trySend(element);
    }

    public void cancel() {
        this.F(new JobCancellationException(C0_2.t(this), null, this));
    }

    /**
     * The given cause is ignored and a fresh JobCancellationException is used instead. The result
     * is always true.
     */
    public final boolean cancel(Throwable cause) {
        this.F(new JobCancellationException(C0_2.t(this), null, this));
        return true;
    }
}
