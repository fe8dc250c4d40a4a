/*
 * Checks what ChannelFactory.createChannel builds for each capacity and overflow policy, by
 * sending and receiving without suspending, and checks how ChannelUtils.cancelConsumed passes its
 * cause to close handlers. Seen from Java, trySend and tryReceive return either the item itself or
 * a ChannelResult.Failed marker. Each test reads results that way through sent.
 */
package app.channels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.concurrent.CancellationException;

import kotlin.Unit;
import kotlinx.coroutines.channels.ChannelResult;

import org.junit.Test;

public class ChannelFactoryTest {

    private static boolean sent(Object result) {
        // Anything but a Failed marker counts as delivered. ChannelResult.Closed extends Failed,
        // so a closed channel also reads as not sent.
        return !(result instanceof ChannelResult.Failed);
    }

    /** Offers 1..count without suspending, then drains the channel into a string. */
    private static String offerAndDrain(Channel channel, int count) {
        for (int i = 1; i <= count; i++) {
            assertTrue("send " + i, sent(channel.trySend(i)));
        }
        StringBuilder out = new StringBuilder();
        // Receives until the first Failed marker, which means the channel is empty. Each item's
        // text is appended, so items 1, 2, 3 give "123".
        for (Object r = channel.tryReceive(); sent(r); r = channel.tryReceive()) {
            out.append(r);
        }
        return out.toString();
    }

    @Test
    public void rendezvousHasNoBuffer() {
        Channel channel = ChannelFactory.createChannel(0, BufferOverflow.SUSPEND, null);
        // Capacity 0 with SUSPEND is a rendezvous: with no receiver waiting, a non-suspending send
        // fails.
        assertFalse(sent(channel.trySend("a")));
        // The five-argument overload, given capacity 0, must build a channel that likewise takes
        // nothing.
        assertFalse(sent(ChannelFactory.createChannel(0, null, null, 7, null).trySend("a")));
    }

    @Test
    public void bufferedHoldsItsCapacity() {
        Channel channel = ChannelFactory.createChannel(2, BufferOverflow.SUSPEND, null);
        assertTrue(sent(channel.trySend(1)));
        assertTrue(sent(channel.trySend(2)));
        // The third send fails because the two buffer slots are full. The receives below show
        // first-in, first-out order.
        assertFalse(sent(channel.trySend(3)));
        assertEquals(1, channel.tryReceive());
        assertEquals(2, channel.tryReceive());

        // Capacity -2 takes the default buffer size, confirmed as 64. Sends 0 to 63 fit, and the
        // 65th send (value 64) fails.
        Channel defaults = ChannelFactory.createChannel(-2, BufferOverflow.SUSPEND, null);
        assertEquals(64, Channel.DEFAULTS.getDefaultBuffer());
        for (int i = 0; i < 64; i++) {
            assertTrue(sent(defaults.trySend(i)));
        }
        assertFalse(sent(defaults.trySend(64)));
        // unlimited: every offer goes in
        offerAndDrain(ChannelFactory.createChannel(Integer.MAX_VALUE, BufferOverflow.SUSPEND, null), 1000);
    }

    @Test
    public void conflatedKeepsTheLatest() {
        // Capacity -1 is conflated: each send replaces the held item, so after 1, 2, 3 only "3"
        // drains.
        assertEquals("3", offerAndDrain(ChannelFactory.createChannel(-1, BufferOverflow.SUSPEND, null), 3));
        // Capacity 0 with DROP_OLDEST also keeps only the newest item.
        assertEquals("3", offerAndDrain(ChannelFactory.createChannel(0, BufferOverflow.DROP_OLDEST, null), 3));
        // Two slots with DROP_OLDEST keep the last two of 1 to 5, which drains as "45".
        assertEquals("45", offerAndDrain(ChannelFactory.createChannel(2, BufferOverflow.DROP_OLDEST, null), 5));
        // The default-buffer capacity with a drop policy holds a single item, so again only "3"
        // drains.
        assertEquals("3", offerAndDrain(ChannelFactory.createChannel(-2, BufferOverflow.DROP_OLDEST, null), 3));
    }

    @Test
    public void conflatedRejectsOtherOverflow() {
        try {
            // A conflated channel combined with any overflow policy other than the default must
            // throw, with exactly the message checked below.
            ChannelFactory.createChannel(-1, BufferOverflow.DROP_LATEST, null);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("CONFLATED capacity cannot be used with non-default onBufferOverflow", e.getMessage());
        }
    }

    /**
     * Registers a close handler on a one-slot channel and cancels it through cancelConsumed. It
     * then checks that the channel reads as closed and returns the throwable the handler received.
     */
    private static Throwable cancelCause(Throwable cause) {
        Channel channel = ChannelFactory.createChannel(1, BufferOverflow.SUSPEND, null);
        // A one-element array, because the lambda cannot assign a captured local.
        final Throwable[] seen = new Throwable[1];
        channel.invokeOnClose(c -> {
            seen[0] = (Throwable) c;
            return Unit.INSTANCE;
        });
        ChannelUtils.cancelConsumed(channel, cause);
        assertTrue(channel.tryReceive() instanceof ChannelResult.Closed);
        return seen[0];
    }

    @Test
    public void cancelConsumed() {
        IOException plain = new IOException("read failed");
        Throwable seen = cancelCause(plain);
        // A cause that is not a CancellationException is wrapped in one with a fixed message, and
        // the original is kept as its cause.
        assertTrue(seen instanceof CancellationException);
        assertEquals("Channel was consumed, consumer had failed", seen.getMessage());
        assertSame(plain, seen.getCause());

        CancellationException cancel = new CancellationException("stop");
        // A CancellationException is handed to the close handler as the very same object.
        assertSame(cancel, cancelCause(cancel));
    }
}
