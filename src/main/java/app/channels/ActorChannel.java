package app.channels;

import E0.K_2;

/**
 * Combines K_2 with the send side of a channel and declares nothing of its own.
 */
public interface ActorChannel extends K_2, SendChannel {
}
