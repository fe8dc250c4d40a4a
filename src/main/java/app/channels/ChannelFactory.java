package app.channels;

public abstract class ChannelFactory {
    /**
     * Capacity sentinels: -2 is the default buffer, -1 is conflated, 0 is rendezvous and
     * Integer.MAX_VALUE is unlimited. Any other value is a fixed buffer size.
     */
    public static final Channel createChannel(int capacity, BufferOverflow overflow, kotlin.jvm.functions.Function1 callback) {
        BufferedChannel channel;
        if (capacity != -2) {
            if (capacity != -1) {
                if (capacity != 0) {
                    if (capacity != Integer.MAX_VALUE) {
                        if (overflow == BufferOverflow.SUSPEND) {
                            channel = new BufferedChannel(capacity, callback);
                        } else {
                            // A non-SUSPEND overflow policy drops elements instead of suspending,
                            // still with the requested size.
                            channel = new ConflatedChannel(capacity, overflow, callback);
                        }
                    } else {
                        channel = new BufferedChannel(Integer.MAX_VALUE, callback);
                    }
                } else if (overflow == BufferOverflow.SUSPEND) {
                    channel = new BufferedChannel(0, callback);
                } else {
                    // A rendezvous channel has no slot to drop from, so a non-suspending policy
                    // gets one slot.
                    channel = new ConflatedChannel(1, overflow, callback);
                }
            } else {
                if (overflow != BufferOverflow.SUSPEND) {
                    throw new IllegalArgumentException("CONFLATED capacity cannot be used with non-default onBufferOverflow");
                }

                // Conflated keeps only the latest element: one slot, with the oldest dropped.
                channel = new ConflatedChannel(1, BufferOverflow.DROP_OLDEST, callback);
            }
        } else if (overflow == BufferOverflow.SUSPEND) {
            // -2 selects the configured default buffer size
            channel = new BufferedChannel(Channel.DEFAULTS.getDefaultBuffer(), callback);
        } else {
            channel = new ConflatedChannel(1, overflow, callback);
        }

        return channel;
    }

    // Each set bit in mask replaces the matching argument with its default value
    public static Channel createChannel(int capacity, BufferOverflow overflow, kotlin.jvm.functions.Function1 callback, int mask, Object unused) {
        if ((mask & 1) != 0) {
            capacity = 0;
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
