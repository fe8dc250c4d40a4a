// Stand-in for the app's backend, for this machine (the real server cannot be had).
// One HTTP server on 127.0.0.1 (JDK com.sun.net.httpserver + Gson), seeded from one data file,
// answering the app's requests from in-memory state: process.php?code=N (ProcessApi), captcha.php,
// the update file client_android.json, ipinfo.io/org, info.php (the yeslive_info_api streamer info),
// payPic.php, pay.php, envelope.php (red envelopes of the live rooms), the pages (eula.htm, adult.htm,
// charge.htm) and generated pictures. Requests are routed by the LAST path segment, so any prefix the
// app's settings put before a name (e.g. "/photo/" + an absolute URL, or "/ipinfo.io/org") still
// reaches the same handler. Beside it, on their own loopback ports: one WebSocket server (SocketServer:
// /liveroom, /proxy = the Janus gateway, /ws = the toy device, /boast) and the MQTT broker (CallBroker).
// Socket, broker and timer events run one at a time on one loop thread, each with the Store locked.
// Run alone: java server.StubServer [port] [data-file] (WebSockets on port+1, MQTT on port+2);
// in-process: StubServer.start(port) (port 0: every port free-chosen; the accessors give the URLs).
package server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class StubServer {
    public static final int DEFAULT_PORT = 18080;
    /** The sign-in stand-ins hand the app this id token; code=31 accepts it for the account whose "user" follows the colon. */
    public static final String ID_TOKEN_PREFIX = "stub-id-token:";

    static final Random RANDOM = new SecureRandom();

    final Store store;
    private final HttpServer http;
    private final ExecutorService pool;
    private final ProcessApi api;
    private final ScheduledExecutorService loop;
    final LiveRooms rooms;
    final JanusGateway janus;
    private final SocketServer sockets;
    final CallBroker broker;

    public static String idTokenFor(String accountUser) { return ID_TOKEN_PREFIX + accountUser; }

    public static StubServer start(int port) throws Exception { return start(port, null); }

    /** Starts on 127.0.0.1:port (0 = any free port), seeded from dataFile (null = the stub-data.json resource). */
    public static StubServer start(int port, Path dataFile) throws Exception {
        return new StubServer(port, Store.load(dataFile));
    }

    private StubServer(int port, Store store) throws Exception {
        System.setProperty("java.awt.headless", "true");
        this.store = store;
        this.api = new ProcessApi(this);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        pool = Executors.newFixedThreadPool(4);
        http.setExecutor(pool);
        http.createContext("/", this::serve);
        http.start();
        loop = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "stub-server-loop");
            t.setDaemon(true);
            return t;
        });
        rooms = new LiveRooms(this);
        janus = new JanusGateway(this);
        sockets = new SocketServer(this, port == 0 ? 0 : port + 1);
        broker = new CallBroker(this, port == 0 ? 0 : port + 2);
        loop.scheduleAtFixedRate(() -> {
            synchronized (store) {
                try {
                    rooms.tick();
                    janus.tick();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 1, 1, TimeUnit.SECONDS);
    }

    /** Runs task on the loop thread after delayMs, with the Store locked. */
    void later(long delayMs, Runnable task) {
        try {
            loop.schedule(() -> {
                synchronized (store) {
                    try {
                        task.run();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, delayMs, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException stopped) {
            // the server is stopping
        }
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        try {
            sockets.stop(1000);
        } catch (InterruptedException ignore) {
            Thread.currentThread().interrupt();
        }
        broker.stop();
        loop.shutdownNow();
    }

    public int port() { return http.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port(); }

    /** The WebSocket server's port (all socket paths share it). */
    public int wsPort() { return sockets.getPort(); }

    public String wsBaseUrl() { return "ws://127.0.0.1:" + wsPort(); }

    /** AppConfig.liveRoomSocketUrl and StreamersActivity.liveRoomSocketUrl (live rooms and offline calls). */
    public String liveRoomSocketUrl() { return wsBaseUrl() + "/liveroom"; }

    /** AppConfig.proxySocketUrl and StreamersActivity.proxySocketUrl (the Janus gateway). */
    public String proxySocketUrl() { return wsBaseUrl() + "/proxy"; }

    /** AppConfig.toyPlusSocketUrl (the room appends "/?room=..&uuid=.."). */
    public String toySocketUrl() { return wsBaseUrl() + "/ws"; }

    /** game.BoastManager.socketUrl (the link appends "?room=..&uuid=.."). */
    public String boastSocketUrl() { return wsBaseUrl() + "/boast"; }

    public int mqttPort() { return broker.port(); }

    /** MqttService.brokerUri. */
    public String mqttBrokerUri() { return "tcp://127.0.0.1:" + mqttPort(); }

    /** Opens a live room's red envelope for the session in the cookie: envelopeUrl() + "?key=" + key, {status, points}. */
    public String envelopeUrl() { return baseUrl() + "/envelope.php"; }

    // ---------------------------------------------------------------- test API

    /** The version client_android.json announces (a new release when it differs from the app's). */
    public void setAppVersion(long version) { synchronized (store) { store.appVersion = version; } }

    /** Marks a charge order paid and credits its points; the only way an order gets paid. */
    public boolean markPaid(String orderId) {
        synchronized (store) {
            Store.Order o = store.order(orderId);
            if (o == null || o.status.equals("paid")) return false;
            Store.Account a = store.account(o.user);
            o.status = "paid";
            o.paidAt = Store.now();
            a.point += o.point;
            store.progress(a, "charge");
            return true;
        }
    }

    /** Id of the newest charge order of the account with this user name (null if none). */
    public String latestOrderId(String accountUser) {
        synchronized (store) {
            Store.Account a = store.accountByUser(accountUser);
            for (int i = store.orders.size() - 1; i >= 0; i--)
                if (a != null && store.orders.get(i).user.equals(a.id)) return store.orders.get(i).id;
            return null;
        }
    }

    public double points(String accountUser) {
        synchronized (store) { return store.accountByUser(accountUser).point; }
    }

    /** The captcha text last drawn for a session; accepts "PHPSESSID=..; path=/" or the bare id. */
    public String captchaOf(String cookieOrSid) {
        synchronized (store) {
            Store.Session s = store.sessions.get(sidOf(cookieOrSid));
            return s == null ? null : s.captcha;
        }
    }

    /** The last code "sent" by e-mail/SMS (registration, login verification, phone check) to a user name or phone. */
    public String verifyCodeOf(String userOrPhone) {
        synchronized (store) { return store.verifyCodes.get(userOrPhone); }
    }

    /** A streamer writes to an account (mediaId may be null); returns the conversation id, or null where the account blocked her. */
    public String streamerSays(String streamerId, String accountUser, String text, String mediaId) {
        synchronized (store) {
            Store.Account a = store.accountByUser(accountUser);
            if (a.blocked.contains(streamerId)) return null;   // blocked by the account: the message is dropped
            Store.Conversation c = store.conversation(a.id, streamerId, true);
            Store.Msg m = new Store.Msg();
            m.id = store.newId();
            m.from = "streamer";
            m.msg = text;
            m.media = mediaId;
            m.adate = Store.now();
            c.messages.add(m);
            return c.id;
        }
    }

    /** Customer service answers a complaint ticket. */
    public boolean serviceReplies(String serviceId, String text) {
        synchronized (store) {
            Store.Ticket t = store.ticket(serviceId);
            if (t == null) return false;
            Store.TicketMsg m = new Store.TicketMsg();
            m.id = store.newId();
            m.from = "service";
            m.msg = text;
            m.adate = Store.now();
            t.messages.add(m);
            return true;
        }
    }

    /** The streamer's status changes; her live room and callers hear it (PuberLeave for "0", 1:1 closes the room for "7", ...). */
    public void setStreamerOnline(String streamerId, String online) {
        synchronized (store) {
            Store.Streamer s = store.streamer(streamerId);
            String old = s.online;
            s.online = online;
            rooms.statusChanged(s, old);
        }
    }

    // ---- the streamer's side of live rooms and calls

    /** The streamer answers offline calls and 1:1 requests: "1" accept, "0" refuse, "" never answer (null: unchanged). */
    public void setStreamerAnswers(String streamerId, String acceptCall, String acceptVip) {
        synchronized (store) {
            Store.Streamer s = store.streamer(streamerId);
            if (acceptCall != null) s.acceptCall = acceptCall;
            if (acceptVip != null) s.acceptVip = acceptVip;
        }
    }

    /** State of the account's newest call (ringing, accepted, refused, answered, talking, ended), or null. */
    public String callState(String accountUser) {
        Store.Call c = lastCall(accountUser);
        return c == null ? null : c.state;
    }

    /** Points the account's newest call has cost so far. */
    public double callCost(String accountUser) {
        Store.Call c = lastCall(accountUser);
        return c == null ? 0 : c.spent;
    }

    private Store.Call lastCall(String accountUser) {
        synchronized (store) {
            Store.Account a = store.accountByUser(accountUser);
            Store.Call c = null;
            for (Store.Call x : store.calls) if (a != null && x.user.equals(a.id)) c = x;
            return c;
        }
    }

    /** Chat from the streamer to her room (toAccountUser null) or to one viewer in front of the room. */
    public boolean streamerTalks(String streamerId, String text, String toAccountUser) {
        synchronized (store) { return rooms.streamerTalk(streamerId, text, toAccountUser); }
    }

    /** The streamer invites a viewer in her room to a 1:1 session (the room's vipResponse). */
    public boolean inviteVip(String streamerId, String accountUser) {
        synchronized (store) { return rooms.inviteVip(streamerId, accountUser); }
    }

    /** A red envelope of points in count shares for the room; returns its key. */
    public String sendEnvelope(String streamerId, int points, int count, boolean test) {
        synchronized (store) { return rooms.sendEnvelope(streamerId, points, count, test); }
    }

    public void roomNotice(String streamerId, String text, boolean test) {
        synchronized (store) { rooms.roomNotice(streamerId, text, test); }
    }

    public void streamerSubtitle(String streamerId, String text) {
        synchronized (store) { rooms.streamerSubtitle(streamerId, text); }
    }

    /** A new word collection in the room: progress cleared, the room hears resetWord. */
    public void resetWord(String streamerId) {
        synchronized (store) { rooms.resetWord(streamerId); }
    }

    /** The streamer opens a boast dice round in her room. */
    public void streamerBoast(String streamerId) {
        synchronized (store) { rooms.streamerBoast(streamerId); }
    }

    /** The streamer catches the open boast round. */
    public boolean streamerCatch(String streamerId) {
        synchronized (store) { return rooms.streamerCatch(streamerId); }
    }

    /** Users of the accounts connected to a streamer's room or calling her. */
    public List<String> roomMembers(String streamerId) {
        synchronized (store) { return rooms.memberUsers(streamerId); }
    }

    /** The room's chat, gifts and games as "nick -> target: text" lines. */
    public List<String> roomChat(String streamerId) {
        synchronized (store) { return rooms.chat(streamerId); }
    }

    /** The last vdata level the toy got in the room, or null. */
    public Integer toyLevel(String streamerId) {
        synchronized (store) { return rooms.toyLevel(streamerId); }
    }

    /** Account id behind a PHPSESSID (cookie text or bare id), or null when not signed in. */
    public String accountOfSession(String cookieOrSid) {
        synchronized (store) {
            Store.Session s = store.sessions.get(sidOf(cookieOrSid));
            return s == null ? null : s.account;
        }
    }

    // ---------------------------------------------------------------- HTTP plumbing

    static final class Req {
        String method, path, last, host, sid, query;
        Map<String, String> q = new LinkedHashMap<>();
        byte[] body;
        HttpExchange ex;

        String p(String name) { String v = q.get(name); return v == null ? "" : v; }

        String header(String name) { String v = ex.getRequestHeaders().getFirst(name); return v == null ? "" : v; }

        /** Browsers and WebViews ask for xhtml; the app's Volley requests (HttpURLConnection's default Accept) do not. */
        boolean wantsHtml() { return header("Accept").contains("application/xhtml") || p("view").equals("html"); }

        String base() { return "http://" + host; }
    }

    static final class Res {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body = new byte[0];
        Map<String, String> headers = new LinkedHashMap<>();

        static Res json(Object o) { return text(o.toString(), "application/json; charset=utf-8"); }

        static Res text(String s, String type) {
            Res r = new Res();
            r.type = type;
            r.body = s.getBytes(StandardCharsets.UTF_8);
            return r;
        }

        static Res html(String title, String bodyHtml) {
            return text("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body>"
                    + "<h1>" + esc(title) + "</h1>" + bodyHtml + "</body></html>", "text/html; charset=utf-8");
        }

        static Res bytes(byte[] b, String type) {
            Res r = new Res();
            r.type = type;
            r.body = b;
            return r;
        }

        Res status(int s) { status = s; return this; }
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String sidOf(String cookie) {
        if (cookie == null) return "";
        for (String part : cookie.split(";")) {
            String t = part.trim();
            if (t.startsWith("PHPSESSID=")) return t.substring("PHPSESSID=".length());
        }
        return cookie.contains("=") ? "" : cookie.trim();
    }

    private void serve(HttpExchange ex) throws IOException {
        Res res;
        try {
            Req r = new Req();
            r.ex = ex;
            r.method = ex.getRequestMethod();
            r.path = ex.getRequestURI().getRawPath();
            String trimmed = r.path.endsWith("/") ? r.path.substring(0, r.path.length() - 1) : r.path;
            r.last = decode(trimmed.substring(trimmed.lastIndexOf('/') + 1));
            r.host = ex.getRequestHeaders().getFirst("Host") == null ? "127.0.0.1:" + port() : ex.getRequestHeaders().getFirst("Host");
            r.sid = sidOf(ex.getRequestHeaders().getFirst("Cookie"));
            r.query = ex.getRequestURI().getRawQuery();
            parseQuery(r.query, r.q);
            try (InputStream in = ex.getRequestBody()) { r.body = in.readAllBytes(); }
            String ctype = ex.getRequestHeaders().getFirst("Content-Type");
            if (ctype != null && ctype.startsWith("application/x-www-form-urlencoded"))
                parseQuery(new String(r.body, StandardCharsets.UTF_8), r.q);
            synchronized (store) { res = route(r); }
        } catch (Exception e) {
            e.printStackTrace();
            res = Res.text("{\"status\":0,\"err\":\"server error\"}", "application/json; charset=utf-8").status(500);
        }
        for (Map.Entry<String, String> h : res.headers.entrySet()) ex.getResponseHeaders().add(h.getKey(), h.getValue());
        ex.getResponseHeaders().set("Content-Type", res.type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(res.status, head || res.body.length == 0 ? -1 : res.body.length);
        if (!head && res.body.length > 0) try (OutputStream out = ex.getResponseBody()) { out.write(res.body); }
        ex.close();
    }

    static String decode(String s) {
        try { return URLDecoder.decode(s, StandardCharsets.UTF_8); } catch (Exception e) { return s; }
    }

    static void parseQuery(String query, Map<String, String> into) {
        if (query == null || query.isEmpty()) return;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq));
            String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
            into.put(k, v);
        }
    }

    private Res route(Req r) throws Exception {
        String name = r.last.toLowerCase();
        switch (name) {
            case "process.php": return api.handle(r);
            case "captcha.php": return captcha(r);
            case "client_android.json": return updateFile();
            case "org": return Res.text(store.ipOrg + "\n", "text/plain; charset=utf-8");
            case "info.php": return api.streamerInfo(r);
            case "paypic.php": return payPic(r);
            case "pay.php": return api.pay(r);
            case "eula.htm": return page("eula");
            case "adult.htm": return page("adult");
            case "charge.htm": return api.chargePage(r);
            case "ids.json": return api.hougongIds();
            case "envelope.php": {
                Store.Session s = store.sessions.get(r.sid);
                return Res.json(rooms.openEnvelope(s == null || s.account == null ? null : store.account(s.account), r.p("key")));
            }
            default:
        }
        // the gifts' Lottie animations (code 6 / 6001 "animation"): an empty one-second composition
        if (r.path.contains("/anim/") && name.endsWith(".json"))
            return Res.text("{\"v\":\"5.7.4\",\"fr\":30,\"ip\":0,\"op\":30,\"w\":100,\"h\":100,\"layers\":[]}", "application/json");
        if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) return picture(r.last);
        return Res.text("not found: " + r.path, "text/plain; charset=utf-8").status(404);
    }

    // ---------------------------------------------------------------- non-API paths

    /** The update check file; the app reads remark (re-decoded ISO-8859-1 to UTF-8, hence no charset), ver (long) and file. */
    private Res updateFile() {
        JsonObject o = new JsonObject();
        o.addProperty("ver", store.appVersion);
        o.addProperty("file", store.updateFile);
        o.addProperty("remark", store.updateRemark);
        return Res.text(o.toString(), "application/json");
    }

    private Res page(String key) {
        String text = store.pages.getOrDefault(key + "Text", "");
        return Res.html(store.pages.getOrDefault(key + "Title", key), "<p>" + esc(text) + "</p>");
    }

    /** A new captcha for the session in the request cookie (or a new session), drawn as a PNG; Set-Cookie names the session. */
    private Res captcha(Req r) throws IOException {
        Store.Session s = store.sessions.get(r.sid);
        if (s == null) {
            s = new Store.Session();
            s.sid = newSid();
            store.sessions.put(s.sid, s);
        }
        StringBuilder code = new StringBuilder();
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        for (int i = 0; i < 4; i++) code.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        s.captcha = code.toString();
        Res res = Res.bytes(draw(s.captcha, 120, 40, new Color(240, 240, 240), "png"), "image/png");
        res.headers.put("Set-Cookie", "PHPSESSID=" + s.sid + "; path=/");
        res.headers.put("Cache-Control", "no-store");
        return res;
    }

    static String newSid() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 26; i++) b.append("abcdefghijklmnopqrstuvwxyz0123456789".charAt(RANDOM.nextInt(36)));
        return b.toString();
    }

    /** payPic.php?id=N: the full picture of a media item if the session's account may see it; &movie=1: {"url": video}. */
    private Res payPic(Req r) throws IOException {
        String id = r.p("id");
        Store.Media m = store.media(id);
        Store.Session s = store.sessions.get(r.sid);
        Store.Account a = s == null || s.account == null ? null : store.account(s.account);
        boolean open = m != null && store.canSee(a, m);
        if (r.q.containsKey("movie")) {
            JsonObject o = new JsonObject();
            o.addProperty("status", open ? 1 : 0);
            o.addProperty("url", open ? r.base() + "/photo/" + id + ".mp4" : "");
            if (!open) o.addProperty("err", m == null ? "no such media" : "not purchased");
            return Res.json(o);
        }
        if (!open) return Res.text("forbidden", "text/plain; charset=utf-8").status(m == null ? 404 : 403);
        return Res.bytes(draw("#" + id + (m.ext.equals("1") ? " video" : ""), 320, 320, colorOf(id), "jpg"), "image/jpeg");
    }

    /** Any *.jpg/*.png name: an uploaded picture if one has that name, else a picture drawn from the name. */
    private Res picture(String file) throws IOException {
        byte[] up = store.uploads.get(file);
        if (up != null) return Res.bytes(up, "image/jpeg");
        String stem = file.substring(0, file.lastIndexOf('.'));
        boolean png = file.toLowerCase().endsWith(".png");
        Store.Media m = store.media(stem);
        String label = m != null && m.price > 0 ? "#" + stem + " preview" : stem;
        return Res.bytes(draw(label, 240, 240, colorOf(stem), png ? "png" : "jpg"), png ? "image/png" : "image/jpeg");
    }

    static Color colorOf(String s) {
        int h = s.hashCode();
        return new Color(90 + (h & 0x7f), 90 + ((h >> 8) & 0x7f), 90 + ((h >> 16) & 0x7f));
    }

    static byte[] draw(String text, int w, int h, Color bg, String format) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(bg);
        g.fillRect(0, 0, w, h);
        g.setColor(Color.DARK_GRAY);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(12, Math.min(h * 2 / 3, w / Math.max(1, text.length()) * 3 / 2))));
        int tw = g.getFontMetrics().stringWidth(text);
        g.drawString(text, Math.max(2, (w - tw) / 2), h / 2 + g.getFontMetrics().getAscent() / 3);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }

    static String dataUri(byte[] png) { return "data:image/png;base64," + Base64.getEncoder().encodeToString(png); }

    // ---------------------------------------------------------------- main

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        StubServer s = start(port, args.length > 1 ? Path.of(args[1]) : null);
        System.out.println("stub server on " + s.baseUrl() + " (Ctrl-C to stop)");
        System.out.println("  live rooms and calls " + s.liveRoomSocketUrl() + ", Janus " + s.proxySocketUrl() + ", toy " + s.toySocketUrl()
                + ", boast " + s.boastSocketUrl() + ", MQTT " + s.mqttBrokerUri());
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        Thread.currentThread().join();
    }
}
