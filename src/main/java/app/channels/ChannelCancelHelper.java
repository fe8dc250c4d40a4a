/*
 * Cancels a receive channel whose consumer has stopped, turning the consumer's failure into the
 * cancellation cause.
 */
package app.channels;

import kotlinx.coroutines.ExceptionsKt;

import java.util.concurrent.CancellationException;

abstract class ChannelCancelHelper {
    public static final void cancelConsumed(ReceiveChannel channel, Throwable cause) {
        CancellationException exception = null;
        if (cause != null) {
            if (cause instanceof CancellationException) {
                exception = (CancellationException) cause;
            }

            // Any other failure is wrapped so that the cause stays attached, and a null cause
            // cancels with null.
            if (exception == null) {
                exception = ExceptionsKt.CancellationException("Channel was consumed, consumer had failed", cause);
            }
        }

        channel.cancel(exception);
    }
}
