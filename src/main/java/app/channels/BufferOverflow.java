package app.channels;

/**
 * What a full buffer does with a new element: the sender suspends, or the oldest or the newest
 * element is dropped. Same constants as kotlinx.coroutines.channels.BufferOverflow.
 */
public enum BufferOverflow {
    /**
     * The names must match kotlinx's constants, because BufferedChannel converts by name with
     * valueOf.
     */
    SUSPEND, DROP_OLDEST, DROP_LATEST
}
