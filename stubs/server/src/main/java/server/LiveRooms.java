// Stand-in for the app's backend, for this machine: the live-room WebSocket (path /liveroom), the toy
// device socket (/ws) and the boast dice relay (/boast). The live-room socket serves the live rooms
// (StreamRoomActivityHougong, StreamRoomActivity) and the offline calls (OfflinePhoneCallActivity,
// OfflineVideoCallActivity): a ViewerVerify whose account has a call the streamer accepted (over MQTT,
// CallBroker) opens a call, any other opens a room visit. Every answer is computed from Store (accounts,
// points, streamers' state, calls) and from who is in which room; the streamer's side is played by the
// data file's streamer fields and by the test API on StubServer. All methods run with the Store locked.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.java_websocket.WebSocket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static server.ProcessApi.obj;

class LiveRooms {
    /** sysMsg text with the marker ("藍芽", Bluetooth) on which the room asks for the GiftList with the toy gifts. */
    static final String TOY_READY = "主播的藍芽玩具已連線，可以送玩具禮物了";

    private final StubServer server;
    private final Store st;
    private final Map<WebSocket, Member> members = new LinkedHashMap<>();
    private final Map<String, RoomState> rooms = new HashMap<>();
    private final Map<String, String> words = new HashMap<>();          // accountId/streamerId -> collected characters
    private final Set<String> wordClaimed = new HashSet<>();             // accountId/streamerId whose reward was paid
    private final Map<String, Integer> toyTime = new HashMap<>();        // streamerId/uuid -> toy seconds bought, not started
    private final Map<String, Integer> toyLevel = new HashMap<>();       // streamerId -> last vdata level
    private final Map<WebSocket, String[]> toys = new HashMap<>();       // toy socket -> {streamerId, uuid}
    private final Map<WebSocket, String> boasts = new HashMap<>();       // boast socket -> streamerId

    /** One connection of the live-room socket. */
    static final class Member {
        final WebSocket conn;
        final String cookieSid;
        Store.Account a;                 // null until ViewerVerify
        Store.Session session;
        String room;
        int uuid;
        Store.Call call;                 // non-null: the socket of an offline call
        String billing;                  // null, "multi" (group), "one" (1:1), "call"
        double spent;
        int ticks;
        long lastTalk, watchAt, publisherId;
        boolean streamReady, memberReady, paused, vipWaiting, invited, ended;

        Member(WebSocket conn, String cookieSid) {
            this.conn = conn;
            this.cookieSid = cookieSid;
        }
    }

    /** What a streamer's room holds besides its members. */
    static final class RoomState {
        String before1on1;               // the streamer's online value before a 1:1 began here
        Member oneOnOne;
        long lastGame;
        int[] boast;                     // the streamer's five boast dice while a round is open
        final List<String> chat = new ArrayList<>();
    }

    LiveRooms(StubServer server) {
        this.server = server;
        this.st = server.store;
    }

    // ---------------------------------------------------------------- helpers

    private RoomState room(String id) { return rooms.computeIfAbsent(id, k -> new RoomState()); }

    private static String str(JsonObject j, String key) {
        JsonElement e = j.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static int intOf(String s) {
        try { return (int) Double.parseDouble(s.trim()); } catch (Exception e) { return 0; }
    }

    private static double num(String s) {
        try { return Double.parseDouble(s); } catch (Exception e) { return 0; }
    }

    private static double round2(double d) { return Math.round(d * 100) / 100.0; }

    private static void send(WebSocket conn, JsonObject o) {
        if (conn.isOpen()) conn.send(o.toString());
    }

    private static void send(Member m, JsonObject o) { send(m.conn, o); }

    private static JsonObject sysMsg(String text) { return obj("code", "sysMsg", "msg", text); }

    /** Verified room visitors of a streamer's room (calls not included). */
    private List<Member> inRoom(String roomId) {
        List<Member> l = new ArrayList<>();
        for (Member m : members.values()) if (m.a != null && m.call == null && m.room.equals(roomId)) l.add(m);
        return l;
    }

    private void toRoom(String roomId, JsonObject o) {
        for (Member m : inRoom(roomId)) send(m, o);
    }

    /** Drops a member from the room (settling its bill) and closes its socket with code and reason. */
    private void kick(Member m, int code, String reason) {
        if (members.remove(m.conn) != null) leave(m);
        m.conn.close(code, reason);
    }

    private Member memberOf(String roomId, String accountUser) {
        Store.Account a = st.accountByUser(accountUser);
        for (Member m : inRoom(roomId)) if (a != null && m.a.id.equals(a.id)) return m;
        return null;
    }

    private JsonArray viewerList(String roomId) {
        JsonArray list = new JsonArray();
        for (Member m : inRoom(roomId)) list.add(obj("nick", m.a.nick, "uuid", m.uuid, "uid", m.session.uid == null ? "" : m.session.uid));
        return list;
    }

    /** Points per second of a member's billing: calls and rooms up to 10000 price per second, rooms above 10000 per minute. */
    private double perSecond(Member m, String kind) {
        Store.Streamer s = st.streamer(m.room);
        if (kind.equals("call")) return num(m.call.audioOnly.equals("1") ? s.callPointAudio : s.callPointVideo);
        double p = num(kind.equals("one") ? s.onePoint : s.multiPoint);
        return intOf(s.id) > 10000 ? p / 60 : p;
    }

    private JsonObject startTimer(Member m) {
        return obj("code", "startTimer", "point", round2(m.call != null ? m.spent : m.a.point));
    }

    private JsonObject giftList() {
        JsonArray arr = new JsonArray();
        for (Store.RoomGift g : st.roomGifts)
            arr.add(obj("iconUrl", server.baseUrl() + "/img/roomgift_" + g.index + "_icon.png",
                    "imgUrl", server.baseUrl() + "/img/roomgift_" + g.index + ".png", "index", g.index, "label", g.label,
                    "labelCn", g.labelCn, "labelEn", g.labelEn, "points", g.points, "animation", g.animation, "toy", g.toy));
        return obj("code", "GiftList", "gift", arr);
    }

    // ---------------------------------------------------------------- live-room socket

    void open(WebSocket conn, String cookie) {
        Member m = new Member(conn, StubServer.sidOf(cookie));
        members.put(conn, m);
        send(m, obj("code", "ready"));
    }

    void closed(WebSocket conn) {
        Member m = members.remove(conn);
        if (m != null) leave(m);
    }

    void message(WebSocket conn, String text) {
        Member m = members.get(conn);
        if (m == null) return;
        JsonObject j;
        try { j = JsonParser.parseString(text).getAsJsonObject(); } catch (Exception e) { return; }
        String code = str(j, "code");
        if (code.equals("ViewerVerify")) {
            verify(m, j);
            return;
        }
        if (m.a == null) return;        // nothing counts before ViewerVerify
        Store.Streamer s = st.streamer(m.room);
        RoomState rs = room(m.room);
        long now = System.currentTimeMillis();
        switch (code) {
            case "getWaterMark":
                send(m, obj("code", "WaterMark", "msg", m.a.nick + " " + m.a.id, "uuid", m.uuid));
                break;
            case "MemberStreamPause": case "MemberStreamResume":
                m.paused = code.equals("MemberStreamPause");
                break;
            case "activeMany":
                if (m.call == null && m.billing == null && !s.online.equals("0")) startBilling(m, "multi");
                break;
            case "talk": talk(m, j, now); break;
            case "PrivateTalk": {
                String msg = str(j, "msg");
                if (msg.trim().isEmpty()) break;
                rs.chat.add(m.a.nick + " -> " + s.nick + " (private): " + msg);
                send(m, obj("code", "PrivateTalk", "uuid", m.uuid, "role", 1, "nick", m.a.nick, "color", str(j, "color"), "msg", msg));
                break;
            }
            case "vipRequire": {
                if (m.call != null || "one".equals(m.billing) || m.vipWaiting) break;
                m.vipWaiting = true;
                send(m, obj("code", "WaitVIP"));
                server.later(st.answerDelay * 1000L, () -> {
                    if (!m.vipWaiting || !members.containsKey(m.conn)) return;
                    m.vipWaiting = false;
                    if (!st.streamer(m.room).acceptVip.equals("1") || !startOneOnOne(m)) send(m, obj("code", "RejectVIP"));
                });
                break;
            }
            case "vipResponse":
                if (!m.invited) break;
                m.invited = false;
                if (str(j, "ans").equals("1") && !startOneOnOne(m)) send(m, obj("code", "RejectVIP"));
                break;
            case "getWord": word(m, s, intOf(str(j, "wordCheck")) == 1, intOf(str(j, "addCheck")) == 1); break;
            case "game": {
                if (now - rs.lastGame < 6000) {
                    send(m, sysMsg("骰子遊戲進行中，請稍候"));
                    break;
                }
                rs.lastGame = now;
                JsonArray dice = new JsonArray();
                for (int i = 0; i < 3; i++) dice.add(1 + StubServer.RANDOM.nextInt(6));
                rs.chat.add(m.a.nick + " rolled " + dice);
                toRoom(m.room, obj("code", "game", "kind", "dice", "nick", m.a.nick, "point", dice));
                break;
            }
            case "GiftList": send(m, giftList()); break;
            case "SendGift": sendGift(m, s, intOf(str(j, "giftIndex")), Math.max(1, intOf(str(j, "count")))); break;
            case "room_join":
                if (m.call != null || rs.oneOnOne == m) send(m, obj("code", "room_joined_ok"));
                break;
            case "MemberStreamReady": m.memberReady = true; break;
            case "room_joined": {
                long pid = (long) num(str(j, "publisher_id"));
                if (!server.janus.hasPublisher(pid)) break;
                m.publisherId = pid;
                if (m.call == null) toRoom(m.room, obj("code", "broadcastaddPuber", "viewer_nick", m.a.nick));
                break;
            }
            case "watchStream": {
                if (!mountpointLive(s.id)) {
                    send(m, obj("code", "PuberLeave"));
                    break;
                }
                String err = server.janus.watch((long) num(str(j, "session")), (long) num(str(j, "handle")), intOf(s.id));
                if (err == null) m.watchAt = now;
                else System.out.println("[stub server] watchStream: " + err);
                break;
            }
            case "StreamReady":
                m.streamReady = true;
                if (m.call != null && m.billing == null && !m.ended) {
                    m.call.state = "talking";
                    m.call.startedAt = now;
                    m.billing = "call";
                    m.ticks = 0;
                    send(m, obj("code", "initTimer"));
                    send(m, startTimer(m));
                }
                break;
            case "stopMemberStream":
                m.publisherId = 0;
                m.memberReady = false;
                if (m.call != null) {
                    settle(m);
                    m.ended = true;
                    m.call.state = "ended";
                }
                break;
            default:
        }
    }

    private void verify(Member m, JsonObject j) {
        if (m.a != null) return;
        Store.Session ses = st.sessions.get(StubServer.sidOf(str(j, "token")));
        if (ses == null || ses.account == null) ses = st.sessions.get(m.cookieSid);
        if (ses == null || ses.account == null) {
            kick(m, 1000, "請重新登入");
            return;
        }
        Store.Streamer s = st.streamer(str(j, "room"));
        if (s == null) {
            kick(m, 1000, "沒有這個房間");
            return;
        }
        Store.Account a = st.account(ses.account);
        for (Member o : new ArrayList<>(members.values()))
            if (o != m && o.a != null && o.a.id.equals(a.id)) kick(o, 1000, "重複登入");
        m.a = a;
        m.session = ses;
        m.room = s.id;
        m.uuid = intOf(a.id);
        m.call = st.activeCall(a.id, s.id);
        if (m.call != null) {
            // the streamer's app sets up the call's room first, which takes her as long as answering
            server.later(st.answerDelay * 1000L, () -> {
                if (members.get(m.conn) == m) send(m, obj("code", "create_room_ok"));
            });
            return;
        }
        RoomState rs = room(s.id);
        if (s.online.equals("0")) {
            send(m, obj("code", "PuberLeave"));
            return;
        }
        if (s.online.equals("6")) {
            kick(m, 1000, "主播忙碌中，請稍後再來");
            return;
        }
        if (s.online.equals("7") && rs.oneOnOne != null) {
            kick(m, 1007, "主播已進入1對1模式");
            return;
        }
        JsonObject nick = obj("code", "BroadcastNick", "room_private", s.online.equals("7") ? 1 : 0, "list", viewerList(s.id),
                "nick", a.nick, "uuid", m.uuid);
        toRoom(s.id, nick);
        send(m, obj("code", "PuberPortrait"));
        send(m, giftList());
        if (s.toy) send(m, sysMsg(TOY_READY));
        if (!s.notice.isEmpty()) send(m, obj("code", "roomNotice", "role", 1, "isTest", 0, "text", s.notice));
        // a group or private room is paid from the start: without the points for a minute the viewer cannot stay
        if ((s.online.equals("8") && !startBilling(m, "multi")) || (s.online.equals("7") && !startOneOnOne(m))) kick(m, 1000, "點數不足");
    }

    /** Group (multi) or 1:1 (one) billing starts when the balance covers a minute of it: a first startTimer, and for 1:1 vipReady (the app's start of a 1:1 session). */
    private boolean startBilling(Member m, String kind) {
        if (m.a.point < perSecond(m, kind) * 60) {
            send(m, sysMsg("點數不足，請先儲值"));
            return false;
        }
        settle(m);
        m.billing = kind;
        m.ticks = 0;
        if (kind.equals("one")) send(m, obj("code", "vipReady"));
        send(m, startTimer(m));
        return true;
    }

    /** The streamer takes this member 1:1: she goes private ("7"), the other viewers are sent away, the member's room is created. */
    private boolean startOneOnOne(Member m) {
        RoomState rs = room(m.room);
        Store.Streamer s = st.streamer(m.room);
        if (s.online.equals("0") || (rs.oneOnOne != null && rs.oneOnOne != m) || !startBilling(m, "one")) return false;
        rs.oneOnOne = m;
        if (!s.online.equals("7")) {
            rs.before1on1 = s.online;
            s.online = "7";
        }
        for (Member o : inRoom(m.room)) if (o != m) kick(o, 1007, "主播已進入1對1模式");
        send(m, obj("code", "create_room_ok"));
        return true;
    }

    /** Records what a member's billing cost so far as one purchase and stops the billing. */
    private void settle(Member m) {
        if (m.billing != null && m.spent > 0) {
            String kind = m.billing.equals("call") ? (m.call.audioOnly.equals("1") ? "語音通話" : "視訊通話")
                    : m.billing.equals("one") ? "私聊" : "多聊";
            st.record(m.a, kind, m.room, round2(m.spent));
        }
        if (m.call != null && m.billing != null) m.call.spent = round2(m.spent);
        m.spent = 0;
        m.billing = null;
    }

    /** A member is gone (already removed from members). */
    private void leave(Member m) {
        if (m.a == null) return;
        settle(m);
        m.vipWaiting = false;
        if (m.call != null) {
            m.call.state = "ended";
            return;
        }
        RoomState rs = room(m.room);
        if (rs.oneOnOne == m) {
            rs.oneOnOne = null;
            Store.Streamer s = st.streamer(m.room);
            if (rs.before1on1 != null && s.online.equals("7")) s.online = rs.before1on1;
            rs.before1on1 = null;
        }
        toRoom(m.room, obj("code", "refreshViewerList", "list", viewerList(m.room)));
    }

    private void talk(Member m, JsonObject j, long now) {
        String msg = str(j, "msg");
        if (msg.trim().isEmpty()) return;
        if (now - m.lastTalk < st.chatInterval * 1000L) {
            send(m, obj("code", "OverCDTime"));
            return;
        }
        m.lastTalk = now;
        Store.Streamer s = st.streamer(m.room);
        int target = j.has("target_uuid") ? intOf(str(j, "target_uuid")) : -1;
        if (target == 0) target = -1;
        String to = target == -1 ? "all" : target == intOf(s.id) ? s.nick : String.valueOf(target);
        room(m.room).chat.add(m.a.nick + " -> " + to + ": " + msg);
        toRoom(m.room, obj("code", "BroadcastTalk", "msg", msg, "color", str(j, "color").isEmpty() ? "#ffffff" : str(j, "color"),
                "nick", m.a.nick, "uuid", m.uuid, "role", 1, "target_uuid", target));
    }

    private void sendGift(Member m, Store.Streamer s, int index, int count) {
        Store.RoomGift g = st.roomGift(index);
        if (g == null) {
            send(m, sysMsg("沒有這個禮物"));
            return;
        }
        if (g.toy == 1 && !s.toy) {
            send(m, obj("code", "ToyNotReady", "msg", "主播的玩具尚未連線"));
            return;
        }
        int cost = g.points * count;
        if (m.a.point < cost) {
            send(m, sysMsg("點數不足，請先儲值"));
            return;
        }
        m.a.point -= cost;
        st.record(m.a, g.label, s.id, cost);
        st.progress(m.a, "gift");
        room(s.id).chat.add(m.a.nick + " sent " + g.labelEn + " x" + count);
        toRoom(s.id, obj("code", "broadcastGift", "giftIndex", g.index, "nick", m.a.nick, "GiftName", g.label, "point", cost, "count", count));
        if (g.toy == 1) {
            String key = s.id + "/" + m.uuid;
            int secs = toyTime.getOrDefault(key, 0) + st.toySeconds * count;
            toyTime.put(key, secs);
            send(m, obj("code", "TimeModeInit", "time", secs, "uuid", m.uuid));
        }
    }

    /** The word collection: one character drawn per check, the reward paid once when all are collected. */
    private void word(Member m, Store.Streamer s, boolean check, boolean claim) {
        String key = m.a.id + "/" + s.id;
        String all = s.words;
        if (all.isEmpty()) {
            send(m, obj("code", "getWord", "status", 1, "enabled", 0, "result", 0, "mbword", "", "words", "", "mlword", ""));
            return;
        }
        String got = words.getOrDefault(key, "_".repeat(all.length()));
        if (!check) {
            send(m, obj("code", "getWord", "status", 1, "enabled", 1, "mbword", got, "words", all));
            return;
        }
        String drawn = "";
        if (!claim && !got.equals(all)) {
            List<Integer> missing = new ArrayList<>();
            for (int i = 0; i < all.length(); i++) if (got.charAt(i) != all.charAt(i)) missing.add(i);
            int i = missing.get(StubServer.RANDOM.nextInt(missing.size()));
            got = got.substring(0, i) + all.charAt(i) + got.substring(i + 1);
            drawn = String.valueOf(all.charAt(i));
            words.put(key, got);
        }
        if (!got.equals(all)) {
            send(m, obj("code", "getWord", "status", 1, "result", 0, "mlword", drawn, "mbword", got, "words", all));
            return;
        }
        if (claim && wordClaimed.add(key)) m.a.point += s.wordReward;
        send(m, obj("code", "getWord", "status", 1, "result", 1, "mbword", got, "words", all, "addpoints", wordClaimed.contains(key) ? 1 : 0));
    }

    /** Every second: billing of rooms and calls, startTimer every 5 s, the no-picture timeout. */
    void tick() {
        long now = System.currentTimeMillis();
        for (Member m : new ArrayList<>(members.values())) {
            if (m.a == null) continue;
            if (m.watchAt > 0 && !m.streamReady && now - m.watchAt > st.noPictureTimeout * 1000L) {
                kick(m, 1000, "客戶沒有收到畫面");
                continue;
            }
            if (m.billing == null || m.ended) continue;
            double ps = perSecond(m, m.billing);
            if (m.a.point < ps) {
                kick(m, 1000, "點數不足");
                continue;
            }
            m.a.point -= ps;
            m.spent += ps;
            if (m.call != null) m.call.spent = round2(m.spent);
            if (++m.ticks % 5 == 0) send(m, startTimer(m));
        }
    }

    /** A streamer's stream plays while she is online or in an accepted call. */
    boolean mountpointLive(String streamerId) {
        Store.Streamer s = st.streamer(streamerId);
        if (s == null) return false;
        if (!s.online.equals("0")) return true;
        for (Store.Call c : st.calls)
            if (c.streamer.equals(streamerId) && (c.state.equals("accepted") || c.state.equals("answered") || c.state.equals("talking"))) return true;
        return false;
    }

    // ---------------------------------------------------------------- from HTTP and MQTT

    /** code 9/9001 sent a gift to a streamer: the room sees it. */
    void giftSent(Store.Account a, Store.Streamer s, Store.Gift g) {
        room(s.id).chat.add(a.nick + " sent " + g.text);
        toRoom(s.id, obj("code", "broadcastGift", "giftIndex", g.id, "nick", a.nick, "GiftName", g.text, "point", Store.pts(g.point)));
    }

    /** A call ends outside its socket (code 56, the caller's MQTT will): the cost so far is settled. */
    void endCall(Store.Call c) {
        for (Member m : members.values())
            if (m.call == c) {
                settle(m);
                m.ended = true;
            }
        c.state = "ended";
    }

    // ---------------------------------------------------------------- the streamer's side (StubServer test API)

    /** The streamer's online value changed from old to its current value. */
    void statusChanged(Store.Streamer s, String old) {
        if (s.online.equals(old)) return;
        RoomState rs = room(s.id);
        if (!s.online.equals("7")) {
            rs.before1on1 = null;
            if (rs.oneOnOne != null) {
                settle(rs.oneOnOne);
                rs.oneOnOne = null;
            }
        }
        switch (s.online) {
            case "0": streamerLeft(s.id); break;
            case "6": for (Member m : inRoom(s.id)) kick(m, 1000, "主播忙碌中，請稍後再來"); break;
            case "7": for (Member m : inRoom(s.id)) if (m != rs.oneOnOne) kick(m, 1007, "主播已進入1對1模式"); break;
            case "8":
                toRoom(s.id, sysMsg("主播切換為多人房"));
                for (Member m : inRoom(s.id)) if (m.billing == null && !startBilling(m, "multi")) kick(m, 1000, "點數不足");
                break;
            default:
                toRoom(s.id, sysMsg("主播切換為免費房"));
                for (Member m : inRoom(s.id)) settle(m);
        }
    }

    /** The streamer leaves: every room visitor and caller hears PuberLeave, billing stops, her stream stops. */
    void streamerLeft(String streamerId) {
        RoomState rs = room(streamerId);
        rs.oneOnOne = null;
        rs.before1on1 = null;
        for (Member m : new ArrayList<>(members.values()))
            if (m.a != null && m.room.equals(streamerId)) {
                settle(m);
                m.ended = true;
                if (m.call != null) m.call.state = "ended";
                send(m, obj("code", "PuberLeave"));
            }
        server.janus.stopMountpoint(intOf(streamerId));
    }

    /** Chat from the streamer: to the room, or to one viewer (accountUser) in front of the room. */
    boolean streamerTalk(String streamerId, String text, String accountUser) {
        Store.Streamer s = st.streamer(streamerId);
        Member to = accountUser == null ? null : memberOf(streamerId, accountUser);
        if (s == null || (accountUser != null && to == null)) return false;
        room(streamerId).chat.add(s.nick + " -> " + (to == null ? "all" : to.a.nick) + ": " + text);
        toRoom(streamerId, obj("code", "BroadcastTalk", "msg", text, "color", "#eba4af", "nick", s.nick, "uuid", intOf(s.id), "role", 0,
                "target_uuid", to == null ? -1 : to.uuid));
        return true;
    }

    /** The streamer invites a viewer to 1:1; the viewer answers with vipResponse. */
    boolean inviteVip(String streamerId, String accountUser) {
        Member to = memberOf(streamerId, accountUser);
        if (to == null) return false;
        to.invited = true;
        send(to, obj("code", "vipResponse"));
        return true;
    }

    /** A red envelope of points split in count random shares; returns its key (opened with envelope.php?key=). */
    String sendEnvelope(String streamerId, int points, int count, boolean test) {
        Store.Envelope e = new Store.Envelope();
        e.key = StubServer.newSid().substring(0, 12);
        e.room = streamerId;
        e.test = test;
        int left = points;
        for (int i = count; i > 0; i--) {
            int share = i == 1 ? left : Math.min(left, StubServer.RANDOM.nextInt(Math.max(1, 2 * left / i) + 1));
            e.shares.add(share);
            left -= share;
        }
        st.envelopes.put(e.key, e);
        toRoom(streamerId, obj("code", "envelope", "key", e.key, "role", 1, "isTest", test ? 1 : 0));
        return e.key;
    }

    /** envelope.php?key=K for the session's account: {status 1, points} (0 when none is left), once per account. */
    JsonObject openEnvelope(Store.Account a, String key) {
        Store.Envelope e = st.envelopes.get(key);
        if (a == null) return obj("status", 0, "err", "not signed in");
        if (e == null) return obj("status", 0, "err", "no such envelope");
        if (e.opened.containsKey(a.id)) return obj("status", 0, "err", "already opened", "points", e.opened.get(a.id));
        int got = e.shares.isEmpty() ? 0 : e.shares.remove(0);
        e.opened.put(a.id, got);
        a.point += got;
        return obj("status", 1, "points", got);
    }

    void roomNotice(String streamerId, String text, boolean test) {
        toRoom(streamerId, obj("code", "roomNotice", "role", 1, "isTest", test ? 1 : 0, "text", text));
    }

    void streamerSubtitle(String streamerId, String text) {
        toRoom(streamerId, obj("code", "subtitle", "transcript", text));
    }

    void resetWord(String streamerId) {
        words.keySet().removeIf(k -> k.endsWith("/" + streamerId));
        wordClaimed.removeIf(k -> k.endsWith("/" + streamerId));
        toRoom(streamerId, obj("code", "resetWord"));
    }

    List<String> memberUsers(String streamerId) {
        List<String> l = new ArrayList<>();
        for (Member m : members.values()) if (m.a != null && m.room.equals(streamerId)) l.add(m.a.user);
        return l;
    }

    List<String> chat(String streamerId) { return new ArrayList<>(room(streamerId).chat); }

    Integer toyLevel(String streamerId) { return toyLevel.get(streamerId); }

    // ---------------------------------------------------------------- toy device socket (/ws/?room=&uuid=)

    /** The toy starts a time mode bought with a toy gift (TimeModeInit); the mode ends, and the socket closes, when the time is up. */
    void toyOpen(WebSocket conn, Map<String, String> q) {
        String roomId = q.getOrDefault("room", ""), uuid = q.getOrDefault("uuid", "");
        Store.Streamer s = st.streamer(roomId);
        Integer secs = toyTime.remove(roomId + "/" + uuid);
        if (s == null || !s.toy || secs == null) {
            conn.close(1000, s == null || !s.toy ? "ToyNotReady" : "no toy time");
            return;
        }
        toys.put(conn, new String[]{roomId, uuid});
        send(conn, obj("code", "TimeModeStart", "time", secs));
        server.later(secs * 1000L, () -> {
            if (toys.remove(conn) != null) conn.close(1000, "TimeModeEnd");
        });
    }

    void toyMessage(WebSocket conn, String text) {
        String[] t = toys.get(conn);
        if (t == null) return;
        try {
            JsonObject j = JsonParser.parseString(text).getAsJsonObject();
            if (str(j, "code").equals("vdata")) toyLevel.put(t[0], Math.max(0, intOf(str(j, "v"))));
        } catch (Exception ignore) {}
    }

    void toyClosed(WebSocket conn) { toys.remove(conn); }

    // ---------------------------------------------------------------- boast dice relay (/boast?room=&uuid=)

    void boastOpen(WebSocket conn, Map<String, String> q) { boasts.put(conn, q.getOrDefault("room", "")); }

    void boastClosed(WebSocket conn) { boasts.remove(conn); }

    /** Relayed to the room's other members; the streamer rolls on a viewer's boast_init and answers the first boast_catch with her dice. */
    void boastMessage(WebSocket conn, String text) {
        String roomId = boasts.get(conn);
        if (roomId == null) return;
        for (Map.Entry<WebSocket, String> b : boasts.entrySet())
            if (b.getKey() != conn && b.getValue().equals(roomId) && b.getKey().isOpen()) b.getKey().send(text);
        JsonObject j;
        try { j = JsonParser.parseString(text).getAsJsonObject(); } catch (Exception e) { return; }
        RoomState rs = room(roomId);
        if (str(j, "code").equals("boast_init")) rs.boast = roll5();
        else if (str(j, "code").equals("boast_catch") && rs.boast != null) {
            send(conn, obj("code", "boast_catch", "catcher", str(j, "catcher"), "myNumber", dice(rs.boast)));
            rs.boast = null;
        }
    }

    /** The streamer opens a boast round: she rolls, the room's boast links hear boast_init. */
    void streamerBoast(String streamerId) {
        room(streamerId).boast = roll5();
        for (Map.Entry<WebSocket, String> b : boasts.entrySet())
            if (b.getValue().equals(streamerId)) send(b.getKey(), obj("code", "boast_init"));
    }

    /** The streamer catches: her dice go to the room's boast links (who answer with theirs). */
    boolean streamerCatch(String streamerId) {
        RoomState rs = room(streamerId);
        if (rs.boast == null) return false;
        JsonObject o = obj("code", "boast_catch", "catcher", st.streamer(streamerId).nick, "myNumber", dice(rs.boast));
        rs.boast = null;
        for (Map.Entry<WebSocket, String> b : boasts.entrySet()) if (b.getValue().equals(streamerId)) send(b.getKey(), o);
        return true;
    }

    private static int[] roll5() {
        int[] d = new int[5];
        for (int i = 0; i < 5; i++) d[i] = 1 + StubServer.RANDOM.nextInt(6);
        return d;
    }

    private static JsonArray dice(int[] d) {
        JsonArray a = new JsonArray();
        for (int v : d) a.add(v);
        return a;
    }
}
