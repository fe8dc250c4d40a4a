/*
 * Holds process-wide mutable static settings: endpoint URLs, an ICE server list that starts empty,
 * flags and counters that start false or zero, and two WebSocket references reachable only through
 * their static getters and setters. The class is abstract and has only static members, so it is
 * used without instances. Any class can read or overwrite these values, and nothing here
 * synchronizes that access.
 */
package app.config;

import java.util.ArrayList;
import java.util.List;

import okhttp3.WebSocket;

public abstract class AppConfig {

    public static String processUrl = "https://service.example/api/mb/process.aspx";
    public static String freeCountUrl = "https://counter.example/api/free_count?count=10";
    public static String timeToyUrl = "https://config.example/timeToy.json";
    public static String liveRoomSocketUrl = "wss://live.example/liveroom";
    public static String proxySocketUrl = "wss://live.example/proxy";
    public static List iceServers = new ArrayList();
    public static String toyPlusSocketUrl = "wss://device.example/ws";
    public static int pendingCount = 0;
    public static String lastMessage = "";
    public static boolean isStreaming = false;
    public static boolean isConnected = false;
    public static boolean isReady = false;
    public static int connectionState;
    public static int myUuid;
    private static WebSocket streamSocket;
    private static WebSocket toySocket;

    public static WebSocket getStreamSocket() {
        return streamSocket;
    }

    public static void setStreamSocket(WebSocket socket) {
        streamSocket = socket;
    }

    public static WebSocket getToySocket() {
        return toySocket;
    }

    public static void setToySocket(WebSocket socket) {
        toySocket = socket;
    }
}
