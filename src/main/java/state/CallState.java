package state;

/**
 * Process-wide state of the current call: the Janus session and handle ids of the watching side
 * (sent with watchStream, reset when a call ends) and the call's start and end times.
 */
public class CallState {
    /**
     * Zero means no call is set; each field holds 0 until a call stores it.
     */
    public static long handleId = 0L;
    public static long sessionId = 0L;
    public static long callStartTime = 0L;
    public static long callEndTime = 0L;
}
