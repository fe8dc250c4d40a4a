package session;

/**
 * The room session the server hands out for a streamer's room (code 17000): its session id,
 * connection info, the session cookie built from the id, and the whole answer.
 */
public class RoomSession {
    /**
     * Process-wide and mutable; each field stays empty until a code 17000 answer is stored.
     */
    public static String sessionId = "";
    public static String connectInfo = "";
    public static String cookie = "";
    public static String rawResponse = "";
}
