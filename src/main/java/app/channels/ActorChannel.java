package app.channels;

import kotlinx.coroutines.CoroutineScope;

/**
 * Combines CoroutineScope with the send side of a channel and declares nothing of its own.
 */
public interface ActorChannel extends CoroutineScope, SendChannel {
}
