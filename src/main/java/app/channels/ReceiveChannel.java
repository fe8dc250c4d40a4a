/*
 * Receive side of a channel: suspending and immediate receive, iteration, and cancellation with an
 * optional cause.
 */
package app.channels;

import java.util.concurrent.CancellationException;

public interface ReceiveChannel {
    Object receive(kotlin.coroutines.Continuation continuation);

    void cancel(CancellationException cause);

    Object tryReceive();

    ChannelIterator iterator();
}
