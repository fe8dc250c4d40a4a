/*
 * Builds a channel from a capacity and an overflow policy. With SUSPEND, the result is a
 * BufferedChannel. With any other policy, it is a ConflatedChannel, and the capacity sentinels are
 * mapped to concrete sizes along the way. A second overload fills in defaults chosen by a bit mask
 * before delegating to the first.
 */
package app.channels;

import static kotlinx.coroutines.channels.Channel.BUFFERED;
import static kotlinx.coroutines.channels.Channel.CONFLATED;
import static kotlinx.coroutines.channels.Channel.RENDEZVOUS;
import static kotlinx.coroutines.channels.Channel.UNLIMITED;

public abstract class ChannelFactory {
    /**
     * Capacity sentinels: BUFFERED, CONFLATED, RENDEZVOUS and UNLIMITED. Any other value is a fixed
     * buffer size.
     */
    public static final Channel createChannel(int capacity, BufferOverflow overflow, kotlin.jvm.functions.Function1 callback) {
        // Declared as BufferedChannel but also holds ConflatedChannel instances, so
        // ConflatedChannel must stay a subtype of BufferedChannel.
        BufferedChannel channel;
        if (capacity != BUFFERED) {
            if (capacity != CONFLATED) {
                if (capacity != RENDEZVOUS) {
                    if (capacity != UNLIMITED) {
                        // Fixed size: for example, 10 with SUSPEND gives BufferedChannel(10),
                        // while 10 with DROP_OLDEST gives ConflatedChannel(10, DROP_OLDEST).
                        if (overflow == BufferOverflow.SUSPEND) {
                            channel = new BufferedChannel(capacity, callback);
                        } else {
                            channel = new ConflatedChannel(capacity, overflow, callback);
                        }
                    } else {
                        channel = new BufferedChannel(UNLIMITED, callback);
                    }
                } else if (overflow == BufferOverflow.SUSPEND) {
                    // RENDEZVOUS only keeps a zero buffer when senders suspend; any dropping
                    // policy needs a one-slot buffer to drop from.
                    channel = new BufferedChannel(RENDEZVOUS, callback);
                } else {
                    channel = new ConflatedChannel(1, overflow, callback);
                }
            } else {
                // CONFLATED already means keep only the latest element, so any explicit overflow
                // policy is rejected rather than combined with it.
                if (overflow != BufferOverflow.SUSPEND) {
                    throw new IllegalArgumentException("CONFLATED capacity cannot be used with non-default onBufferOverflow");
                }

                channel = new ConflatedChannel(1, BufferOverflow.DROP_OLDEST, callback);
            }
        } else if (overflow == BufferOverflow.SUSPEND) {
            // BUFFERED selects the configured default buffer size
            channel = new BufferedChannel(Channel.DEFAULTS.getDefaultBuffer(), callback);
        } else {
            // BUFFERED with a dropping policy becomes a one-slot conflated channel, not the
            // default buffer size.
            channel = new ConflatedChannel(1, overflow, callback);
        }

        return channel;
    }

    // Each set bit in mask replaces the matching argument with its default value
    public static Channel createChannel(int capacity, BufferOverflow overflow, kotlin.jvm.functions.Function1 callback, int mask, Object unused) {
        // For example, mask 5 sets capacity to RENDEZVOUS and callback to null but keeps the given
        // overflow; the last parameter is never read.
        if ((mask & 1) != 0) {
            capacity = RENDEZVOUS;
        }

        if ((mask & 2) != 0) {
            overflow = BufferOverflow.SUSPEND;
        }

        if ((mask & 4) != 0) {
            callback = null;
        }

        return createChannel(capacity, overflow, callback);
    }
}
