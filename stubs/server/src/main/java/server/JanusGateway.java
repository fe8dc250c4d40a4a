// Stand-in for the app's media gateway, for this machine: a Janus gateway's WebSocket API (path /proxy,
// subprotocol janus-protocol) with no media: sessions (create, keepalive, destroy, a 60 s timeout),
// handles (attach, detach, hangup, trickle) and two plugins. janus.plugin.streaming: one mountpoint per
// streamer (id = streamer id), live while LiveRooms says her stream plays; watch (also issued by the room
// socket's watchStream on the client's handle), start, pause, stop, list. janus.plugin.videoroom: room
// 1234 configured (PeerSession.roomId) plus rooms made with create; join as publisher, configure/publish
// with an offer, unpublish, leave, exists. Offers and answers are the plain SDP text of the WebRTC
// stand-in (org.webrtc.StandInSdp), as on the client's side. All methods run with the Store locked.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.java_websocket.WebSocket;
import org.webrtc.StandInSdp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static server.ProcessApi.obj;

class JanusGateway {
    static final String STREAMING = "janus.plugin.streaming", VIDEOROOM = "janus.plugin.videoroom";
    static final long SESSION_TIMEOUT_MS = 60_000;

    private final StubServer server;
    private final Map<Long, JSession> sessions = new HashMap<>();
    private final Map<Long, VRoom> vrooms = new LinkedHashMap<>();

    static final class JSession {
        long id, lastSeen;
        WebSocket conn;
        final Map<Long, JHandle> handles = new LinkedHashMap<>();
    }

    static final class JHandle {
        long id;
        String plugin;
        JSession session;
        final List<JsonObject> candidates = new ArrayList<>();
        boolean trickleDone;
        // streaming
        int watching;                    // mountpoint id, 0 = none
        String status = "";
        // videoroom
        long room, publisherId;
        String display = "";
        boolean published;
    }

    static final class VRoom {
        long id;
        String description;
        final Map<Long, JHandle> participants = new LinkedHashMap<>();
    }

    JanusGateway(StubServer server) {
        this.server = server;
        VRoom r = new VRoom();
        r.id = 1234;
        r.description = "Calls and 1:1 sessions";
        vrooms.put(r.id, r);
    }

    // ---------------------------------------------------------------- transport

    void closed(WebSocket conn) {
        for (JSession s : new ArrayList<>(sessions.values())) if (s.conn == conn) destroySession(s, false);
    }

    private static long newId() {
        long id;
        do { id = StubServer.RANDOM.nextLong() & ((1L << 53) - 1); } while (id == 0);
        return id;
    }

    private static void send(WebSocket conn, JsonObject o) {
        if (conn != null && conn.isOpen()) conn.send(o.toString());
    }

    private static JsonObject error(String tx, Long session, int code, String reason) {
        JsonObject o = obj("janus", "error", "transaction", tx, "error", obj("code", code, "reason", reason));
        if (session != null) o.addProperty("session_id", session);
        return o;
    }

    private static long longOf(JsonObject j, String key) {
        try { return j.get(key).getAsLong(); } catch (Exception e) { return 0; }
    }

    private static String str(JsonObject j, String key) {
        JsonElement e = j == null ? null : j.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    void message(WebSocket conn, String text) {
        JsonObject req;
        try { req = JsonParser.parseString(text).getAsJsonObject(); } catch (Exception e) {
            send(conn, error(null, null, 454, "JSON error: " + e.getMessage()));
            return;
        }
        String janus = str(req, "janus"), tx = str(req, "transaction");
        if (janus.isEmpty() || tx.isEmpty()) {
            send(conn, error(tx, null, 456, "Missing mandatory element (" + (janus.isEmpty() ? "janus" : "transaction") + ")"));
            return;
        }
        if (janus.equals("create")) {
            JSession s = new JSession();
            s.id = newId();
            s.conn = conn;
            s.lastSeen = System.currentTimeMillis();
            sessions.put(s.id, s);
            send(conn, obj("janus", "success", "transaction", tx, "data", obj("id", s.id)));
            return;
        }
        // Here info answers with only a name and the two plugins, whereas Janus's server_info also
        // reports its version, transports and settings.
        if (janus.equals("info")) {
            send(conn, obj("janus", "server_info", "transaction", tx, "name", "Janus WebRTC Server (stand-in)",
                    "plugins", obj(STREAMING, obj("name", "Streaming"), VIDEOROOM, obj("name", "VideoRoom"))));
            return;
        }
        long sid = longOf(req, "session_id");
        JSession s = sessions.get(sid);
        if (s == null) {
            send(conn, error(tx, sid, 458, "No such session " + sid));
            return;
        }
        s.lastSeen = System.currentTimeMillis();
        s.conn = conn;
        switch (janus) {
            case "keepalive":
                send(conn, obj("janus", "ack", "session_id", sid, "transaction", tx));
                return;
            case "destroy":
                destroySession(s, false);
                send(conn, obj("janus", "success", "session_id", sid, "transaction", tx));
                return;
            case "attach": {
                String plugin = str(req, "plugin");
                if (!plugin.equals(STREAMING) && !plugin.equals(VIDEOROOM)) {
                    send(conn, error(tx, sid, 460, "No such plugin '" + plugin + "'"));
                    return;
                }
                JHandle h = new JHandle();
                h.id = newId();
                h.plugin = plugin;
                h.session = s;
                s.handles.put(h.id, h);
                send(conn, obj("janus", "success", "session_id", sid, "transaction", tx, "data", obj("id", h.id)));
                return;
            }
            default:
        }
        long hid = longOf(req, "handle_id");
        JHandle h = s.handles.get(hid);
        if (h == null) {
            send(conn, error(tx, sid, 459, "No such handle " + hid + " in session " + sid));
            return;
        }
        switch (janus) {
            case "detach":
                release(h, null);
                s.handles.remove(h.id);
                send(conn, obj("janus", "success", "session_id", sid, "transaction", tx));
                send(conn, obj("janus", "detached", "session_id", sid, "sender", h.id));
                return;
            case "hangup":
                send(conn, obj("janus", "success", "session_id", sid, "transaction", tx));
                release(h, "Janus API");
                return;
            case "trickle": {
                // The candidates are only stored, and the completed flag only sets trickleDone;
                // nothing in this stub runs ICE with them, unlike Janus, which hands them to the
                // handle's ICE agent.
                if (req.has("candidate")) candidate(h, req.getAsJsonObject("candidate"));
                if (req.has("candidates")) for (JsonElement c : req.getAsJsonArray("candidates")) candidate(h, c.getAsJsonObject());
                send(conn, obj("janus", "ack", "session_id", sid, "transaction", tx));
                return;
            }
            case "message": {
                JsonObject body = req.has("body") && req.get("body").isJsonObject() ? req.getAsJsonObject("body") : null;
                if (body == null) {
                    send(conn, error(tx, sid, 456, "Missing mandatory element (body)"));
                    return;
                }
                JsonObject jsep = req.has("jsep") && req.get("jsep").isJsonObject() ? req.getAsJsonObject("jsep") : null;
                if (h.plugin.equals(STREAMING)) streaming(h, tx, body, jsep);
                else videoroom(h, tx, body, jsep);
                return;
            }
            default:
                send(conn, error(tx, sid, 453, "Unknown request '" + janus + "'"));
        }
    }

    private static void candidate(JHandle h, JsonObject c) {
        if (c.has("completed") && c.get("completed").getAsBoolean()) h.trickleDone = true;
        else h.candidates.add(c);
    }

    private void destroySession(JSession s, boolean timeout) {
        for (JHandle h : new ArrayList<>(s.handles.values())) release(h, null);
        s.handles.clear();
        sessions.remove(s.id);
        if (timeout) send(s.conn, obj("janus", "timeout", "session_id", s.id));
    }

    /** The handle's media ends: it stops watching and leaves its video room; with a reason the client hears hangup. */
    private void release(JHandle h, String reason) {
        boolean had = h.watching != 0 || h.published;
        h.watching = 0;
        h.status = "";
        // On hangup this stub also takes a video room publisher out of its room, and the others
        // hear leaving; Janus only unpublishes such a publisher and keeps it joined.
        if (h.room != 0) leaveRoom(h);
        if (reason != null && had) send(h.session.conn, obj("janus", "hangup", "session_id", h.session.id, "sender", h.id, "reason", reason));
    }

    private void ack(JHandle h, String tx) {
        send(h.session.conn, obj("janus", "ack", "session_id", h.session.id, "transaction", tx));
    }

    /** A plugin event on a handle (tx null: not the answer to a request of the client). */
    private void event(JHandle h, String tx, JsonObject data, JsonObject jsep) {
        JsonObject o = obj("janus", "event", "session_id", h.session.id, "sender", h.id,
                "plugindata", obj("plugin", h.plugin, "data", data));
        if (tx != null) o.addProperty("transaction", tx);
        if (jsep != null) o.add("jsep", jsep);
        send(h.session.conn, o);
    }

    /** A synchronous plugin answer. */
    private void success(JHandle h, String tx, JsonObject data) {
        send(h.session.conn, obj("janus", "success", "session_id", h.session.id, "sender", h.id, "transaction", tx,
                "plugindata", obj("plugin", h.plugin, "data", data)));
    }

    private void webrtcUp(JHandle h) {
        send(h.session.conn, obj("janus", "webrtcup", "session_id", h.session.id, "sender", h.id));
    }

    /** Every second: sessions silent for 60 s time out. */
    void tick() {
        long now = System.currentTimeMillis();
        for (JSession s : new ArrayList<>(sessions.values()))
            if (now - s.lastSeen > SESSION_TIMEOUT_MS) destroySession(s, true);
    }

    // ---------------------------------------------------------------- streaming plugin

    private void streaming(JHandle h, String tx, JsonObject body, JsonObject jsep) {
        String request = str(body, "request");
        switch (request) {
            case "list": {
                JsonArray list = new JsonArray();
                for (Store.Streamer s : server.store.streamers)
                    if (server.rooms.mountpointLive(s.id))
                        list.add(obj("id", LiveRooms.intOf(s.id), "type", "live", "description", s.nick));
                success(h, tx, obj("streaming", "list", "list", list));
                return;
            }
            case "watch": {
                ack(h, tx);
                String err = watch(h, LiveRooms.intOf(str(body, "id")), tx);
                if (err != null) event(h, tx, obj("streaming", "event", "error_code", 455, "error", err), null);
                return;
            }
            case "start": {
                ack(h, tx);
                if (h.watching == 0) {
                    event(h, tx, obj("streaming", "event", "error_code", 460, "error", "Can't start: not watching anything"), null);
                    return;
                }
                String bad = checkJsep(jsep, "answer");
                if (bad != null) {
                    send(h.session.conn, error(tx, h.session.id, 465, bad));
                    return;
                }
                h.status = "started";
                event(h, tx, obj("streaming", "event", "result", obj("status", "starting")), null);
                // In this stub webrtcup goes out as soon as start has a valid answer and no media
                // follows; Janus sends it only once ICE and DTLS have completed on the handle's
                // PeerConnection.
                webrtcUp(h);
                event(h, null, obj("streaming", "event", "result", obj("status", "started")), null);
                return;
            }
            case "pause": case "stop": {
                ack(h, tx);
                if (h.watching == 0) {
                    event(h, tx, obj("streaming", "event", "error_code", 460, "error", "Not watching anything"), null);
                    return;
                }
                boolean stop = request.equals("stop");
                h.status = stop ? "" : "paused";
                event(h, tx, obj("streaming", "event", "result", obj("status", stop ? "stopping" : "pausing")), null);
                if (stop) release(h, "Stopped");
                return;
            }
            default:
                ack(h, tx);
                event(h, tx, obj("streaming", "event", "error_code", 451, "error", "Unknown request '" + request + "'"), null);
        }
    }

    /** watch on a streaming handle: the offer of the streamer's mountpoint. Returns an error text, or null. */
    private String watch(JHandle h, int mountpoint, String tx) {
        if (!server.rooms.mountpointLive(String.valueOf(mountpoint))) return "No such mountpoint/stream " + mountpoint;
        if (h.watching != 0 && h.watching != mountpoint) return "Already watching mountpoint " + h.watching;
        h.watching = mountpoint;
        h.status = "preparing";
        String offer = StandInSdp.sdp(true, List.of(new String[]{"audio", "0", "sendonly"}, new String[]{"video", "1", "sendonly"}),
                "janus" + mountpoint);
        event(h, tx, obj("streaming", "event", "result", obj("status", "preparing")), obj("type", "offer", "sdp", offer));
        return null;
    }

    /** The room socket's watchStream: the server has the client's streaming handle watch a streamer's mountpoint. */
    String watch(long sessionId, long handleId, int mountpoint) {
        JSession s = sessions.get(sessionId);
        JHandle h = s == null ? null : s.handles.get(handleId);
        if (h == null) return "No such handle " + handleId + " in session " + sessionId;
        if (!h.plugin.equals(STREAMING)) return "Handle " + handleId + " is not a streaming handle";
        return watch(h, mountpoint, null);
    }

    /** The streamer's stream ends: every handle watching it hears status stopped. */
    void stopMountpoint(int mountpoint) {
        for (JSession s : sessions.values())
            for (JHandle h : s.handles.values())
                if (h.watching == mountpoint) {
                    h.watching = 0;
                    h.status = "";
                    event(h, null, obj("streaming", "event", "result", obj("status", "stopped")), null);
                }
    }

    // ---------------------------------------------------------------- videoroom plugin

    private void videoroom(JHandle h, String tx, JsonObject body, JsonObject jsep) {
        String request = str(body, "request");
        switch (request) {
            case "create": {
                long id = body.has("room") ? longOf(body, "room") : newId();
                if (vrooms.containsKey(id)) {
                    success(h, tx, obj("videoroom", "event", "error_code", 427, "error", "Room " + id + " already exists"));
                    return;
                }
                VRoom r = new VRoom();
                r.id = id;
                r.description = body.has("description") ? str(body, "description") : "Room " + id;
                vrooms.put(id, r);
                success(h, tx, obj("videoroom", "created", "room", id, "permanent", false));
                return;
            }
            case "exists":
                success(h, tx, obj("videoroom", "success", "room", longOf(body, "room"), "exists", vrooms.containsKey(longOf(body, "room"))));
                return;
            case "join": {
                ack(h, tx);
                VRoom r = vrooms.get(longOf(body, "room"));
                if (r == null) {
                    event(h, tx, obj("videoroom", "event", "error_code", 426, "error", "No such room (" + longOf(body, "room") + ")"), null);
                    return;
                }
                // Only publishers may join in this stub; Janus's video room also takes subscribers
                // (ptype subscriber), which get this error here.
                if (!str(body, "ptype").equals("publisher")) {
                    event(h, tx, obj("videoroom", "event", "error_code", 428, "error", "Only publishers can join here"), null);
                    return;
                }
                if (h.room != 0) {
                    event(h, tx, obj("videoroom", "event", "error_code", 425, "error", "Already in as a publisher on this handle"), null);
                    return;
                }
                h.room = r.id;
                h.publisherId = newId();
                h.display = str(body, "display");
                JsonArray others = new JsonArray();
                for (JHandle p : r.participants.values()) if (p.published) others.add(obj("id", p.publisherId, "display", p.display));
                r.participants.put(h.publisherId, h);
                event(h, tx, obj("videoroom", "joined", "room", r.id, "description", r.description, "id", h.publisherId,
                        "private_id", newId() & 0xffffffffL, "publishers", others), null);
                return;
            }
            case "configure": case "publish": {
                ack(h, tx);
                VRoom r = vrooms.get(h.room);
                if (r == null) {
                    event(h, tx, obj("videoroom", "event", "error_code", 424, "error", "Can't publish: not in a room"), null);
                    return;
                }
                if (jsep == null && h.published) {
                    event(h, tx, obj("videoroom", "event", "room", r.id, "configured", "ok"), null);
                    return;
                }
                String bad = checkJsep(jsep, "offer");
                if (bad != null) {
                    send(h.session.conn, error(tx, h.session.id, 465, bad));
                    return;
                }
                boolean first = !h.published;
                h.published = true;
                String answer = answerTo(str(jsep, "sdp"));
                event(h, tx, obj("videoroom", "event", "room", r.id, "configured", "ok", "audio_codec", "opus", "video_codec", "vp8"),
                        obj("type", "answer", "sdp", answer));
                // As with streaming, this webrtcup is sent right after the answer, with no ICE or
                // DTLS, while Janus waits until the publisher's PeerConnection is actually up.
                webrtcUp(h);
                if (first) {
                    JsonArray me = new JsonArray();
                    me.add(obj("id", h.publisherId, "display", h.display));
                    for (JHandle p : r.participants.values())
                        if (p != h) event(p, null, obj("videoroom", "event", "room", r.id, "publishers", me), null);
                }
                return;
            }
            case "unpublish": {
                ack(h, tx);
                if (!h.published) {
                    event(h, tx, obj("videoroom", "event", "error_code", 424, "error", "Can't unpublish, not published"), null);
                    return;
                }
                h.published = false;
                event(h, tx, obj("videoroom", "event", "room", h.room, "unpublished", "ok"), null);
                toOthers(h, obj("videoroom", "event", "room", h.room, "unpublished", h.publisherId));
                return;
            }
            case "leave": {
                ack(h, tx);
                long room = h.room;
                leaveRoom(h);
                event(h, tx, obj("videoroom", "event", "room", room, "leaving", "ok"), null);
                return;
            }
            default:
                ack(h, tx);
                event(h, tx, obj("videoroom", "event", "error_code", 422, "error", "Unknown request '" + request + "'"), null);
        }
    }

    private void toOthers(JHandle h, JsonObject data) {
        VRoom r = vrooms.get(h.room);
        if (r != null) for (JHandle p : r.participants.values()) if (p != h) event(p, null, data, null);
    }

    private void leaveRoom(JHandle h) {
        VRoom r = vrooms.get(h.room);
        if (r != null && r.participants.remove(h.publisherId) != null)
            for (JHandle p : r.participants.values()) event(p, null, obj("videoroom", "event", "room", r.id, "leaving", h.publisherId), null);
        h.room = 0;
        h.published = false;
    }

    /** A publisher id the video room plugin gave out (the room socket's room_joined checks it). */
    boolean hasPublisher(long publisherId) {
        for (VRoom r : vrooms.values()) if (r.participants.containsKey(publisherId)) return true;
        return false;
    }

    // ---------------------------------------------------------------- SDP

    /** null when jsep is {"type": type, "sdp": SDP text with at least one m-line}, else the error text. */
    private static String checkJsep(JsonObject jsep, String type) {
        if (jsep == null) return "Missing jsep (" + type + ")";
        if (!str(jsep, "type").equals(type)) return "JSEP error: unknown message type '" + str(jsep, "type") + "', expected " + type;
        String sdp = str(jsep, "sdp");
        if (!sdp.startsWith("v=0") || StandInSdp.mLines(sdp).isEmpty()) return "JSEP error: invalid SDP";
        return null;
    }

    /** The answer to a publisher's offer: each m-line answered in order; what the client sends is received here. */
    private static String answerTo(String offer) {
        List<String[]> lines = new ArrayList<>();
        for (String[] m : StandInSdp.mLines(offer)) {
            String dir = StandInSdp.sends(m[2]) ? "recvonly" : "inactive";
            boolean ok = (m[0].equals("audio") || m[0].equals("video")) && !m[3].equals("0");
            lines.add(new String[]{m[0], m[1], ok ? dir : "rejected"});
        }
        return StandInSdp.sdp(false, lines, "janus");
    }
}
