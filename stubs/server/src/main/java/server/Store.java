// Stand-in for the app's backend, for this machine: the in-memory state of the server stand-in.
// It is seeded from the one data file (stubs/server/src/main/resources/stub-data.json) and changed
// only by the requests ProcessApi handles and by the test API on StubServer. Plain fields, no logic
// beyond lookups, so that each answer can be computed from it.
package server;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

class Store {
    // ---- seeded from the data file (field names are the data file's keys) ----
    long appVersion;
    String updateFile = "";
    String updateRemark = "";
    String ipOrg = "";
    int hgMessageInterval = 10;
    int chatInterval = 1;               // seconds between two chat lines of one viewer in a live room
    int answerDelay = 2;                // seconds a streamer takes to answer an offline call or a 1:1 request
    int toySeconds = 60;                // toy time one toy gift buys
    int noPictureTimeout = 30;          // seconds after watchStream without StreamReady before the socket is closed
    String mqttUser = "MQTT_USERNAME", mqttPassword = "MQTT_PASSWORD";
    Map<String, String> pages = new HashMap<>();
    List<Account> accounts = new ArrayList<>();
    List<Streamer> streamers = new ArrayList<>();
    List<Media> media = new ArrayList<>();
    List<Post> posts = new ArrayList<>();
    List<Gift> gifts = new ArrayList<>();
    List<RoomGift> roomGifts = new ArrayList<>();
    List<Mission> missions = new ArrayList<>();
    List<UserMission> userMissions = new ArrayList<>();
    List<Conversation> conversations = new ArrayList<>();
    List<Ticket> complaints = new ArrayList<>();
    List<Purchase> purchases = new ArrayList<>();
    Map<String, List<Pack>> regions = new LinkedHashMap<>();
    List<PayOption> payments = new ArrayList<>();
    List<Order> orders = new ArrayList<>();

    // ---- runtime only ----
    transient Map<String, Session> sessions = new HashMap<>();
    transient List<Call> calls = new ArrayList<>();
    transient Map<String, byte[]> uploads = new HashMap<>();
    transient Map<String, String> verifyCodes = new HashMap<>();   // user or phone -> code
    transient Map<String, String> purchaseTokens = new HashMap<>(); // code 53 token -> account id
    transient Map<String, Envelope> envelopes = new HashMap<>();      // red envelopes sent in live rooms, by key
    transient int nextId = 100000;

    static class Account {
        String id, user, pass, nick, phone = "";
        double point;
        boolean verified = true, phoneVerified, adultVerified;
        String giftSound = "1", inroomSound = "1";
        String headpic, theme;              // null: a generated picture
        Set<String> favorites = new LinkedHashSet<>(), likes = new LinkedHashSet<>(), bought = new LinkedHashSet<>();
        Set<String> muted = new LinkedHashSet<>(), blocked = new LinkedHashSet<>();
        String fcmToken = "", deviceUid = "", notify = "1";
        String notice;                      // pending code 66 notice (after an upload)
    }

    static class Streamer {
        String id, nick, online = "0", isOfflineCall = "0", onePoint = "0", multiPoint = "0";
        String callPointAudio = "0", callPointVideo = "0", freeRoom = "0", description, mediaHost, roomViewer = "0";
        int giftPointsMinimum, messageFee;
        // live room and call behaviour: acceptCall / acceptVip "1" accept, "0" refuse, "" never answer
        String acceptCall = "1", acceptVip = "1", notice = "", words = "";
        boolean toy;                        // the streamer's Bluetooth toy is connected
        int wordReward;                     // points for a completed word collection
    }

    static class Media { String id, streamer, ext = "0"; int price; boolean gallery; }

    static class Post { String id, streamer, content, adate; List<String> media = new ArrayList<>(); }

    static class Gift { String id, text, animation; double point; boolean hg; }

    /** A gift of the live-room socket's GiftList (indexes 777771-777775 preset, 900000 and up with a count); toy 1 buys toy time. */
    static class RoomGift { int index, points, toy; String label, labelCn, labelEn, animation; }

    static class Envelope { String key, room; boolean test; List<Integer> shares = new ArrayList<>(); Map<String, Integer> opened = new LinkedHashMap<>(); }

    static class Mission { String id, title, content, kind, DateStart, DateEnd; int count = 1; double point; }

    static class UserMission { String id, mission, user, adate, isGetPoint = "0"; int exe_count; }

    static class Conversation {
        String id, user, streamer;
        List<Msg> messages = new ArrayList<>();
        transient String messageCode;
        transient long lastSent;
    }

    static class Msg { String id, from, msg, adate, media; boolean read; }   // from: "user" | "streamer"

    static class Ticket { String id, user; List<TicketMsg> messages = new ArrayList<>(); }

    static class TicketMsg { String id, from, msg, adate; boolean read; }     // from: "user" | "service"

    static class Purchase { String id, user, kind, puber, adate; double point; }

    static class Pack { String id, dollar = "NT$"; int point, money, discount; List<String> payments = new ArrayList<>(); }

    static class PayOption { String pay_id, pay_title; }

    static class Order { String id, user, pack, payId, status = "unpaid", adate, paidAt; int money; double point; long expire; }

    static class Session { String sid, account, captcha, resetUser, uid = ""; }

    /** state: ringing, accepted / refused (the streamer's answer over MQTT), answered (code 57), talking (billed), ended. */
    static class Call { String id, user, streamer, audioOnly, token, state; boolean answerScheduled; double spent; long startedAt; }

    // ---- loading ----
    static Store load(Path file) throws Exception {
        try (Reader r = file == null ? resource() : Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            Store s = new Gson().fromJson(r, Store.class);
            s.sessions = new HashMap<>();
            s.calls = new ArrayList<>();
            s.uploads = new HashMap<>();
            s.verifyCodes = new HashMap<>();
            s.purchaseTokens = new HashMap<>();
            s.envelopes = new HashMap<>();
            s.nextId = 100000;
            return s;
        }
    }

    private static Reader resource() {
        InputStream in = Store.class.getResourceAsStream("/stub-data.json");
        if (in == null) throw new IllegalStateException("stub-data.json not on the classpath");
        return new InputStreamReader(in, StandardCharsets.UTF_8);
    }

    // ---- lookups ----
    String newId() { return String.valueOf(++nextId); }

    static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date()); }

    static String today() { return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date()); }

    static String pts(double p) { return String.format(Locale.ROOT, "%.2f", p); }

    Account account(String id) {
        for (Account a : accounts) if (a.id.equals(id)) return a;
        return null;
    }

    Account accountByUser(String user) {
        for (Account a : accounts) if (a.user.equalsIgnoreCase(user) || (!a.phone.isEmpty() && a.phone.equals(user))) return a;
        return null;
    }

    Streamer streamer(String id) {
        for (Streamer s : streamers) if (s.id.equals(id)) return s;
        return null;
    }

    Media media(String id) {
        for (Media m : media) if (m.id.equals(id)) return m;
        return null;
    }

    Post post(String id) {
        for (Post p : posts) if (p.id.equals(id)) return p;
        return null;
    }

    Gift gift(String id) {
        for (Gift g : gifts) if (g.id.equals(id)) return g;
        return null;
    }

    RoomGift roomGift(int index) {
        for (RoomGift g : roomGifts) if (g.index == index) return g;
        return null;
    }

    /** The account's call to this streamer that the streamer accepted and that has not ended, or null. */
    Call activeCall(String user, String streamer) {
        for (Call c : calls)
            if (c.user.equals(user) && c.streamer.equals(streamer)
                    && (c.state.equals("accepted") || c.state.equals("answered") || c.state.equals("talking"))) return c;
        return null;
    }

    Mission mission(String id) {
        for (Mission m : missions) if (m.id.equals(id)) return m;
        return null;
    }

    Conversation conversation(String id) {
        for (Conversation c : conversations) if (c.id.equals(id)) return c;
        return null;
    }

    Conversation conversation(String user, String streamer, boolean create) {
        for (Conversation c : conversations) if (c.user.equals(user) && c.streamer.equals(streamer)) return c;
        if (!create) return null;
        Conversation c = new Conversation();
        c.id = newId();
        c.user = user;
        c.streamer = streamer;
        conversations.add(c);
        return c;
    }

    Ticket ticket(String id) {
        for (Ticket t : complaints) if (t.id.equals(id)) return t;
        return null;
    }

    Pack pack(String id) {
        for (List<Pack> l : regions.values()) for (Pack p : l) if (p.id.equals(id)) return p;
        return null;
    }

    PayOption payOption(String payId) {
        for (PayOption p : payments) if (p.pay_id.equals(payId)) return p;
        return null;
    }

    Order order(String id) {
        for (Order o : orders) if (o.id.equals(id)) return o;
        return null;
    }

    int favoriteCount(String streamerId) {
        int n = 0;
        for (Account a : accounts) if (a.favorites.contains(streamerId)) n++;
        return n;
    }

    int likeCount(String postId) {
        int n = 0;
        for (Account a : accounts) if (a.likes.contains(postId)) n++;
        return n;
    }

    /** A media item is open to the account when it is free or bought. */
    boolean canSee(Account a, Media m) {
        return m.price == 0 || (a != null && a.bought.contains(m.id));
    }

    void record(Account a, String kind, String puber, double point) {
        Purchase p = new Purchase();
        p.id = newId();
        p.user = a.id;
        p.kind = kind;
        p.puber = puber;
        p.point = point;
        p.adate = now();
        purchases.add(p);
    }

    /** One step of every open mission of this kind for the account (kinds: login, gift, message, like, buy, charge). */
    void progress(Account a, String kind) {
        String today = today();
        for (Mission m : missions) {
            if (!kind.equals(m.kind)) continue;
            if (m.DateStart != null && m.DateStart.length() >= 3 && today.compareTo(m.DateStart) < 0) continue;
            if (m.DateEnd != null && m.DateEnd.length() >= 3 && today.compareTo(m.DateEnd) > 0) continue;
            UserMission um = null;
            for (UserMission u : userMissions) if (u.user.equals(a.id) && u.mission.equals(m.id)) um = u;
            if (um == null) {
                um = new UserMission();
                um.id = newId();
                um.mission = m.id;
                um.user = a.id;
                um.adate = now();
                userMissions.add(um);
            }
            if (um.exe_count < m.count) um.exe_count++;
        }
    }
}
