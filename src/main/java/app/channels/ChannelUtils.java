package app.channels;

/**
 * Static entry points that forward to the package-private helpers.
 */
public abstract class ChannelUtils {
    public static final void cancelConsumed(ReceiveChannel channel, Throwable cause) {
        ChannelCancelHelper.cancelConsumedChannel(channel, cause);
    }

    public static final Object sendValue(SendChannel channel, Object element) {
        return ChannelSendHelper.sendValue(channel, element);
    }
}
