/*
 * Joins the send and receive sides into one channel type and exposes, through a single shared
 * instance, the default buffer size used for BUFFERED channels.
 */
package app.channels;

import kotlinx.coroutines.internal.SystemPropsKt;

public interface Channel extends SendChannel, ReceiveChannel {
    Channel.ChannelDefaults DEFAULTS = Channel.ChannelDefaults.INSTANCE;

    public static final class ChannelDefaults {
        static final Channel.ChannelDefaults INSTANCE = new Channel.ChannelDefaults();
        /**
         * Read once at class load from a system property, with 64 as the default and 1 to
         * 2147483646 as the accepted range.
         */
        private static final int DEFAULT_BUFFER = SystemPropsKt.systemProp("kotlinx.coroutines.channels.defaultBuffer", 64, 1, 2147483646);

        private ChannelDefaults() {
        }

        public final int getDefaultBuffer() {
            return DEFAULT_BUFFER;
        }
    }
}
