package janus;

/**
 * The client whose watching handle is the one kept in state.CallState (its session and handle
 * ids); null once that client is gone.
 */
public class SharedState {
    /**
     * One client for the whole process; null until some code sets it.
     */
    public static JanusClient current;
}
