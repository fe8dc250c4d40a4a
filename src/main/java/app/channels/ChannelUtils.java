/*
 * Static entry points that forward cancelling a consumed channel and blocking trySend to package
 * helpers.
 */
package app.channels;

public abstract class ChannelUtils {
    public static final void cancelConsumed(ReceiveChannel channel, Throwable cause) {
        ChannelCancelHelper.cancelConsumed(channel, cause);
    }

    public static final Object trySendBlocking(SendChannel channel, Object element) {
        return ChannelSendHelper.trySendBlocking(channel, element);
    }
}
