package app.channels;

import kotlinx.coroutines.channels.ChannelsKt;

abstract class ChannelSendHelper {
    /**
     * Sends without suspending the caller: kotlinx's trySendBlocking on the channel underneath,
     * which blocks the thread while the channel is full. Returns its ChannelResult value.
     */
    public static final Object trySendBlocking(SendChannel channel, Object element) {
        // Wrappers can nest, so every layer is removed. Anything other than a BufferedChannel
        // underneath fails the cast.
        while (channel instanceof ChannelWrapper) {
            channel = ((ChannelWrapper) channel).getDelegate();
        }

        return ChannelsKt.trySendBlocking(((BufferedChannel) channel).channel, element);
    }
}
