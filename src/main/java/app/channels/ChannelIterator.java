/*
 * Channel iteration, where hasNext takes a continuation and may suspend.
 */
package app.channels;

public interface ChannelIterator {
    Object hasNext(kotlin.coroutines.Continuation continuation);

    Object next();
}
