/*
 * Runs as a coroutine while forwarding sending, receiving, closing, close handlers and iteration
 * to a wrapped channel. Cancellation is routed through cancelInternal, which cancels the wrapped
 * channel and then this coroutine with the same CancellationException. As a result, the job and
 * the channel report one cause. Subclasses reach the wrapped channel through getDelegate.
 */
package app.channels;

import java.util.concurrent.CancellationException;

import kotlinx.coroutines.JobCancellationException;

public abstract class ChannelWrapper extends kotlinx.coroutines.AbstractCoroutine implements Channel {
    /**
     * Set once in the constructor; every forwarding method and cancelInternal act on this channel.
     */
    private final Channel delegate;

    public ChannelWrapper(kotlin.coroutines.CoroutineContext context, Channel delegate, boolean initParentJob, boolean active) {
        super(context, initParentJob, active);
        this.delegate = delegate;
    }

    /**
     * The delegate is cancelled first, then the same exception is passed to cancelCoroutine, so both report one
     * cause.
     */
    public void cancelInternal(Throwable cause) {
        CancellationException exception = this.toCancellationException(cause, null);
        this.delegate.cancel(exception);
        this.cancelCoroutine(exception);
    }

    protected final Channel getDelegate() {
        return this.delegate;
    }

    public ChannelIterator iterator() {
        return this.delegate.iterator();
    }

    public Object receive(kotlin.coroutines.Continuation continuation) {
        return this.delegate.receive(continuation);
    }

    public final void cancel(CancellationException cause) {
        // Once the coroutine is cancelled, further calls do nothing. A null cause is replaced by a
        // JobCancellationException that names this coroutine as its job.
        if (!this.isCancelled()) {
            if (cause == null) {
                cause = new JobCancellationException(this.cancellationExceptionMessage(), null, this);
            }

            this.cancelInternal(cause);
        }

    }

    public Object tryReceive() {
        return this.delegate.tryReceive();
    }

    public boolean close(Throwable cause) {
        return this.delegate.close(cause);
    }

    public void invokeOnClose(kotlin.jvm.functions.Function1 handler) {
        this.delegate.invokeOnClose(handler);
    }

    public Object send(Object element, kotlin.coroutines.Continuation continuation) {
        return this.delegate.send(element, continuation);
    }

    public Object trySend(Object element) {
        return this.delegate.trySend(element);
    }

    public void cancel() {
        // No-argument form: always builds a JobCancellationException from this coroutine's
        // message.
        this.cancelInternal(new JobCancellationException(this.cancellationExceptionMessage(), null, this));
    }

    public final boolean cancel(Throwable cause) {
        // Cancels with a new JobCancellationException built from this coroutine's message and then
        // reports true.
        this.cancelInternal(new JobCancellationException(this.cancellationExceptionMessage(), null, this));
        return true;
    }
}
