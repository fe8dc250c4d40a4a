package socket;

/**
 * Addresses of the room sockets (set from the room session answer, code 17000) and of the list of
 * room ids (a setting: the start and the tests point it at the server stand-in).
 */
public class SocketConfig {
    /**
     * The default points at the local machine; the start and the tests replace it.
     */
    public static String idListUrl = "http://127.0.0.1:18080/ids.json";
    public static String liveRoomUrl = "";
    public static String proxyUrl = "";
}
