package app.channels;

import kotlin.jvm.functions.Function1;

/**
 * A channel of the given capacity that never suspends a sender: when full it drops the oldest
 * or the newest element, as overflow says (kotlinx's conflated buffered channel).
 */
class ConflatedChannel extends BufferedChannel {

    /**
     * The overflow is passed on unchecked. With SUSPEND this behaves like a plain BufferedChannel.
     */
    public ConflatedChannel(int capacity, BufferOverflow overflow, Function1 callback) {
        super(capacity, overflow, callback);
    }
}
