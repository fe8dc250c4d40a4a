/*
 * Wraps a kotlinx-coroutines channel behind this package's Channel interface, and most methods
 * forward to it directly. trySend and tryReceive are reached through method handles looked up
 * once, when the class is initialized. channel stays package-visible so that ChannelSendHelper can
 * reach the kotlinx channel underneath.
 */
package app.channels;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.concurrent.CancellationException;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.channels.ChannelKt;

/**
 * A channel that hands every operation to a kotlinx-coroutines channel of the given capacity.
 * trySend and tryReceive return kotlinx's ChannelResult value: the element (Unit for a send) on
 * success, a ChannelResult.Failed (ChannelResult.Closed once closed) otherwise.
 */
class BufferedChannel implements Channel {
    // Kotlin compiles trySend and tryReceive under these names (they return an inline class).
    private static final MethodHandle TRY_SEND = find(kotlinx.coroutines.channels.SendChannel.class, "trySend-JP2dKIU", MethodType.methodType(Object.class, Object.class));
    private static final MethodHandle TRY_RECEIVE = find(kotlinx.coroutines.channels.ReceiveChannel.class, "tryReceive-PtdJZtk", MethodType.methodType(Object.class));

    final kotlinx.coroutines.channels.Channel channel;

    public BufferedChannel(int capacity, Function1 callback) {
        // Defaults to SUSPEND: a sender waits while the buffer is full.
        this(capacity, BufferOverflow.SUSPEND, callback);
    }

    BufferedChannel(int capacity, BufferOverflow overflow, Function1 callback) {
        // Enums are mapped by constant name, so both enums must keep the same names; valueOf
        // throws for a name kotlinx lacks.
        this.channel = ChannelKt.Channel(capacity, kotlinx.coroutines.channels.BufferOverflow.valueOf(overflow.name()), callback);
    }

    /**
     * publicLookup finds only public members. A failed lookup becomes a LinkageError during class
     * initialization, which leaves the class unusable.
     */
    private static MethodHandle find(Class owner, String name, MethodType type) {
        try {
            return MethodHandles.publicLookup().findVirtual(owner, name, type);
        } catch (ReflectiveOperationException e) {
            throw new LinkageError(name, e);
        }
    }

    /**
     * Unchecked exceptions and errors pass through unchanged; only checked throwables from the
     * handle are wrapped in a RuntimeException.
     */
    private static Object call(MethodHandle handle, Object... args) {
        try {
            return handle.invokeWithArguments(args);
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    public boolean close(Throwable cause) {
        return this.channel.close(cause);
    }

    public void invokeOnClose(Function1 handler) {
        this.channel.invokeOnClose(handler);
    }

    public Object send(Object element, Continuation continuation) {
        return this.channel.send(element, continuation);
    }

    public Object trySend(Object element) {
        return call(TRY_SEND, this.channel, element);
    }

    public Object receive(Continuation continuation) {
        return this.channel.receive(continuation);
    }

    public void cancel(CancellationException cause) {
        this.channel.cancel(cause);
    }

    public Object tryReceive() {
        return call(TRY_RECEIVE, this.channel);
    }

    /**
     * Adapts kotlinx's iterator to this package's ChannelIterator: hasNext suspends through the
     * continuation, and next returns the element that hasNext fetched.
     */
    public ChannelIterator iterator() {
        final kotlinx.coroutines.channels.ChannelIterator iterator = this.channel.iterator();
        return new ChannelIterator() {
            public Object hasNext(Continuation continuation) {
                return iterator.hasNext(continuation);
            }

            public Object next() {
                return iterator.next();
            }
        };
    }
}
