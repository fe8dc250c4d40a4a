/*
 * Send side of a channel: suspending and immediate send, closing with an optional cause, and a
 * close handler.
 */
package app.channels;

public interface SendChannel {
    boolean close(Throwable cause);

    void invokeOnClose(kotlin.jvm.functions.Function1 handler);

    Object send(Object element, kotlin.coroutines.Continuation continuation);

    Object trySend(Object element);

    abstract static class SendChannelDefaults {
        /**
         * Default-argument bridge for close. Bit 1 of mask resets cause to null, so mask 1 with a
         * cause set still closes with null. A non-null superMarker is rejected.
         */
        public static boolean close(SendChannel channel, Throwable cause, int mask, Object superMarker) {
            if (superMarker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: close");
            } else {
                if ((mask & 1) != 0) {
                    cause = null;
                }

                return channel.close(cause);
            }
        }


    }
}
