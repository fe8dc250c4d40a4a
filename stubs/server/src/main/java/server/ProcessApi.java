// Stand-in for the app's backend, for this machine: the process.php?code=N handlers (one case per
// code the app's network/ServerApi.java sends) plus pay.php, charge.htm, info.php and the
// hougong id list. Field names and JSON types follow what the app reads (getString -> JSON string,
// getInt/getLong/getDouble -> JSON number), including its misspelled keys ("stauts", "connnect").
// Every answer is computed from Store; a code that needs a signed-in account answers HTTP 500 without
// one (the app counts 500s on code 10 as an expired session).
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import server.StubServer.Req;
import server.StubServer.Res;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

class ProcessApi {
    private final StubServer server;
    private final Store st;

    ProcessApi(StubServer server) {
        this.server = server;
        this.st = server.store;
    }

    // ---------------------------------------------------------------- helpers

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            String k = (String) kv[i];
            Object v = kv[i + 1];
            if (v == null) o.add(k, JsonNull.INSTANCE);
            else if (v instanceof JsonElement) o.add(k, (JsonElement) v);
            else if (v instanceof Number) o.addProperty(k, (Number) v);
            else if (v instanceof Boolean) o.addProperty(k, (Boolean) v);
            else o.addProperty(k, v.toString());
        }
        return o;
    }

    static Res ok(Object... kv) { return Res.json(obj(kv)); }

    private Store.Session session(Req r) { return st.sessions.get(r.sid); }

    private Store.Account me(Req r) {
        Store.Session s = session(r);
        return s == null || s.account == null ? null : st.account(s.account);
    }

    private static boolean captchaOk(Store.Session s, String typed) {
        boolean ok = s != null && s.captcha != null && s.captcha.equalsIgnoreCase(typed.trim());
        if (s != null) s.captcha = null;   // one try per drawn captcha
        return ok;
    }

    private String code6() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 6; i++) b.append(StubServer.RANDOM.nextInt(10));
        return b.toString();
    }

    private void sendCode(String to, String why) {
        String c = code6();
        st.verifyCodes.put(to, c);
        System.out.println("[stub server] " + why + " code for " + to + ": " + c);
    }

    private static String bool(boolean b) { return b ? "1" : "0"; }

    private static double num(String s) {
        try { return Double.parseDouble(s); } catch (Exception e) { return 0; }
    }

    private String headOf(Req r, Store.Streamer s) { return r.base() + "/photo/s" + s.id + ".jpg"; }

    private String accountPic(Req r, Store.Account a, boolean theme) {
        String v = theme ? a.theme : a.headpic;
        return v != null ? r.base() + "/photo/" + v : r.base() + "/photo/u" + a.id + (theme ? "_theme.jpg" : "_head.jpg");
    }

    // ---------------------------------------------------------------- process.php

    Res handle(Req r) throws Exception {
        String code = r.p("code");
        Store.Account a = me(r);
        boolean open = Set.of("2", "4", "6", "6001", "15", "31", "33", "34", "36", "39", "44", "4401", "51", "501").contains(code);
        if (a == null && !open) return ok("status", 0, "err", "not signed in").status(500);
        switch (code) {
            case "2": return login(r);
            case "3": return profile(r, a);
            case "4": {
                Store.Session s = session(r);
                if (s != null) st.sessions.remove(s.sid);
                return ok("status", "1");
            }
            case "6": case "6001": {
                JsonArray arr = new JsonArray();
                for (Store.Gift g : st.gifts)
                    if (g.hg == code.equals("6001"))
                        arr.add(obj("id", g.id, "img", r.base() + "/img/gift_" + g.id + ".png", "point", Store.pts(g.point),
                                "text", g.text, "animation", r.base() + "/anim/" + g.animation + ".json"));
                return Res.json(arr);
            }
            case "9": case "9001": return sendGift(r, a, code.equals("9001"));
            case "10": {
                int sms = 0, service = 0;
                for (Store.Conversation c : st.conversations)
                    if (c.user.equals(a.id)) for (Store.Msg m : c.messages) if (m.from.equals("streamer") && !m.read) sms++;
                for (Store.Ticket t : st.complaints)
                    if (t.user.equals(a.id)) for (Store.TicketMsg m : t.messages) if (m.from.equals("service") && !m.read) service++;
                double unpaid = 0;
                for (Store.Order o : st.orders) if (o.user.equals(a.id) && o.status.equals("unpaid")) unpaid += o.point;
                return ok("TotalUnreadSMS", String.valueOf(sms), "TotalUnreadService", String.valueOf(service),
                        "point", Store.pts(a.point), "UnVerifyCredit", Store.pts(unpaid), "isPhoneVerify", bool(a.phoneVerified),
                        "gift_sound", a.giftSound, "inroom_sound", a.inroomSound);
            }
            case "11": {
                JsonArray arr = new JsonArray();
                for (String id : a.favorites) {
                    Store.Streamer s = st.streamer(id);
                    if (s != null) arr.add(streamerJson(r, s));
                }
                return Res.json(arr);
            }
            case "12": {
                Store.Streamer s = st.streamer(r.p("puber_id"));
                if (s == null) return ok("status", "0", "err", "no such streamer");
                if (r.p("isDel").equals("1")) a.favorites.remove(s.id);
                else a.favorites.add(s.id);
                return ok("status", "1", "all_favorite", String.valueOf(st.favoriteCount(s.id)));
            }
            case "15": {
                List<Store.Post> posts = new ArrayList<>(st.posts);
                posts.sort((x, y) -> y.adate.compareTo(x.adate));
                JsonArray arr = new JsonArray();
                for (Store.Post p : posts) arr.add(postJson(r, p, a));
                return Res.json(arr);
            }
            case "16": return buyMedia(a, r.p("id"));
            case "17": {
                JsonArray arr = new JsonArray();
                for (String id : a.bought) {
                    Store.Media m = st.media(id);
                    if (m == null) continue;
                    String src = m.ext.equals("1") ? r.base() + "/photo/" + m.id + ".mp4" : r.base() + "/payPic.php?id=" + m.id;
                    arr.add(obj("id", m.id, "ext", m.ext, "src", src, "price", String.valueOf(m.price)));
                }
                return Res.json(arr);
            }
            case "18": return sendMessage(a, r.p("room"), r.p("msg"));
            case "19": {
                Store.Conversation c = st.conversation(r.p("msg_id"));
                JsonArray arr = new JsonArray();
                if (c != null && c.user.equals(a.id)) {
                    Store.Streamer s = st.streamer(c.streamer);
                    for (Store.Msg m : c.messages) {
                        boolean mine = m.from.equals("user");
                        Store.Media md = m.media == null ? null : st.media(m.media);
                        JsonElement media = JsonNull.INSTANCE;
                        if (md != null) {
                            boolean see = st.canSee(a, md);
                            String file = see && md.price > 0 ? r.base() + "/payPic.php?id=" + md.id : r.base() + "/photo/" + md.id + ".jpg";
                            media = obj("id", md.id, "src", obj("ext", Integer.parseInt(md.ext), "file", file,
                                    "isPay", a.bought.contains(md.id) ? 1 : 0, "price", String.valueOf(md.price)));
                        }
                        arr.add(obj("id", m.id, "send_nick", mine ? a.nick : s.nick, "send_role", mine ? "1" : "0",
                                "reci_nick", mine ? s.nick : a.nick, "reci_role", mine ? "0" : "1",
                                "msg", m.msg, "adate", m.adate, "media", media));
                    }
                }
                return Res.json(arr);
            }
            case "20": {
                List<Store.Conversation> mine = new ArrayList<>();
                for (Store.Conversation c : st.conversations)
                    if (c.user.equals(a.id) && !c.messages.isEmpty() && st.streamer(c.streamer) != null) mine.add(c);
                mine.sort((x, y) -> last(y).adate.compareTo(last(x).adate));
                JsonArray arr = new JsonArray();
                for (Store.Conversation c : mine) {
                    Store.Streamer s = st.streamer(c.streamer);
                    int unread = 0;
                    for (Store.Msg m : c.messages) if (m.from.equals("streamer") && !m.read) unread++;
                    arr.add(obj("id", last(c).id, "msg_id", c.id, "msg", last(c).msg, "adate", last(c).adate,
                            "UnreadCount", String.valueOf(unread), "pic", headOf(r, s), "nick", s.nick, "room", s.id,
                            "isBlock", bool(a.blocked.contains(s.id)), "isMute", bool(a.muted.contains(s.id)),
                            "isOtherPuber", Integer.parseInt(s.id) > 10000 ? 1 : 0));
                }
                return Res.json(arr);
            }
            case "21": {
                Store.Conversation c = st.conversation(r.p("msg_id"));
                if (c == null || !c.user.equals(a.id)) return ok("status", "0", "err", "no such conversation");
                for (Store.Msg m : c.messages) if (m.from.equals("streamer")) m.read = true;
                return ok("status", "1");
            }
            case "22": {
                Store.Streamer s = st.streamer(r.p("room"));
                if (s == null) return ok("status", 0, "fee", 0, "err", "no such streamer");
                boolean can = a.point >= s.messageFee;
                return ok("status", can ? 1 : 0, "fee", s.messageFee, "err", can ? "" : "not enough points");
            }
            case "23": {
                Store.Post p = st.post(r.p("id"));
                if (p == null) return ok("status", "0", "err", "no such post");
                boolean like = !a.likes.contains(p.id);
                if (like) {
                    a.likes.add(p.id);
                    st.progress(a, "like");
                } else a.likes.remove(p.id);
                return ok("status", "1", "my_like", bool(like), "all_like", String.valueOf(st.likeCount(p.id)),
                        "pic", r.base() + "/img/like_" + (like ? "on" : "off") + ".png");
            }
            case "24": {
                String text = r.p("msg").trim();
                if (text.isEmpty()) return ok("status", 0, "err", "empty message");
                Store.Ticket t = st.ticket(r.p("service_id"));
                if (t != null && !t.user.equals(a.id)) return ok("status", 0, "err", "no such ticket");
                if (t == null) {
                    t = new Store.Ticket();
                    t.id = st.newId();
                    t.user = a.id;
                    st.complaints.add(t);
                }
                Store.TicketMsg m = new Store.TicketMsg();
                m.id = st.newId();
                m.from = "user";
                m.msg = text;
                m.adate = Store.now();
                m.read = true;
                t.messages.add(m);
                return ok("status", 1, "service_id", Integer.parseInt(t.id));
            }
            case "25": {
                JsonArray arr = new JsonArray();
                for (Store.Ticket t : st.complaints) {
                    if (!t.user.equals(a.id) || t.messages.isEmpty()) continue;
                    int unread = 0;
                    for (Store.TicketMsg m : t.messages) if (m.from.equals("service") && !m.read) unread++;
                    Store.TicketMsg lastMsg = t.messages.get(t.messages.size() - 1);
                    arr.add(obj("id", lastMsg.id, "service_id", t.id, "adate", lastMsg.adate, "msg", lastMsg.msg,
                            "UnreadCount", String.valueOf(unread)));
                }
                return Res.json(arr);
            }
            case "26": {
                Store.Ticket t = st.ticket(r.p("service_id"));
                if (t == null || !t.user.equals(a.id)) return ok("status", 0);
                for (Store.TicketMsg m : t.messages) m.read = true;
                return ok("status", 1);
            }
            case "27": {
                Store.Ticket t = st.ticket(r.p("service_id"));
                JsonArray arr = new JsonArray();
                if (t != null && t.user.equals(a.id))
                    for (Store.TicketMsg m : t.messages) {
                        boolean mine = m.from.equals("user");
                        arr.add(obj("id", m.id, "adate", m.adate, "msg", m.msg,
                                "send_nick", mine ? a.nick : "客服", "send_role", mine ? "1" : "2",
                                "reci_nick", mine ? "客服" : a.nick, "reci_role", mine ? "2" : "1"));
                    }
                return Res.json(arr);
            }
            case "28": {
                List<Store.Purchase> list = new ArrayList<>();
                for (Store.Purchase p : st.purchases) if (p.user.equals(a.id)) list.add(p);
                list.sort((x, y) -> y.adate.compareTo(x.adate));
                int page = (int) num(r.p("p")), size = 20;
                JsonArray arr = new JsonArray();
                for (int i = page * size; i >= 0 && i < Math.min(list.size(), (page + 1) * size); i++) {
                    Store.Purchase p = list.get(i);
                    Store.Streamer s = st.streamer(p.puber);
                    // the record screen reads its dates as yyyy/MM/dd HH:mm
                    arr.add(obj("id", p.id, "adate", p.adate.replace('-', '/'), "kind", p.kind, "point", Store.pts(p.point),
                            "puber_nick", s == null ? "" : s.nick));
                }
                return Res.json(arr);
            }
            case "29": {
                if (!a.pass.equals(r.p("oldpass")) || r.p("newpass").isEmpty()) return ok("status", 0, "err", "wrong password");
                a.pass = r.p("newpass");
                return ok("status", 1);
            }
            case "30": {
                if (r.p("nick").trim().isEmpty()) return ok("status", 0, "err", "empty nick");
                a.nick = r.p("nick").trim();
                return ok("status", 1);
            }
            case "31": {
                String tok = r.p("access_token");
                Store.Account who = tok.startsWith(StubServer.ID_TOKEN_PREFIX)
                        ? st.accountByUser(tok.substring(StubServer.ID_TOKEN_PREFIX.length())) : null;
                if (who == null) return ok("status", 0, "err", "invalid access token").status(401);
                Store.Session s = new Store.Session();
                s.sid = StubServer.newSid();
                s.account = who.id;
                s.uid = r.p("uid");
                st.sessions.put(s.sid, s);
                st.progress(who, "login");
                return ok("status", 1, "token", s.sid, "nick", who.nick, "point", Store.pts(who.point));
            }
            case "33": {
                Store.Session s = session(r);
                if (!captchaOk(s, r.p("captcha"))) return ok("status", 0, "err", "captcha wrong");
                Store.Account who = st.accountByUser(r.p("user"));
                if (who == null) return ok("status", 0, "err", "no such account");
                s.resetUser = who.id;
                sendCode(r.p("user"), "password reset");
                return ok("status", 1);
            }
            case "34": {
                Store.Session s = session(r);
                Store.Account who = st.accountByUser(r.p("user"));
                String np = r.p("newpass");
                if (s == null || who == null || !who.id.equals(s.resetUser)) return ok("status", 0, "err", "no reset requested");
                if (np.isEmpty() || !np.equals(r.p("verify"))) return ok("status", 0, "err", "passwords differ");
                who.pass = np;
                s.resetUser = null;
                return ok("status", 1);
            }
            case "36": {
                Store.Session s = session(r);
                if (!captchaOk(s, r.p("captcha"))) return ok("status", 0, "err", "captcha wrong");
                String user = r.p("user").trim();
                if (user.isEmpty() || r.p("pass").isEmpty()) return ok("status", 0, "err", "account and password required");
                if (st.accountByUser(user) != null) return ok("status", 0, "err", "account exists");
                Store.Account n = new Store.Account();
                n.id = st.newId();
                n.user = user;
                n.pass = r.p("pass");
                n.nick = r.p("nick").trim().isEmpty() ? user : r.p("nick").trim();
                n.verified = false;
                st.accounts.add(n);
                sendCode(user, "registration");
                return ok("status", 1);
            }
            case "39": {
                Store.Account who = st.accountByUser(r.p("user"));
                String want = who == null ? null : st.verifyCodes.get(who.user);
                if (want == null || !want.equals(r.p("verify").trim())) return ok("status", 0, "err", "wrong verification code");
                who.verified = true;
                st.verifyCodes.remove(who.user);
                Store.Session s = session(r);
                if (s == null) {
                    s = new Store.Session();
                    s.sid = r.sid.isEmpty() ? StubServer.newSid() : r.sid;
                    st.sessions.put(s.sid, s);
                }
                s.account = who.id;   // the app adopts its captcha cookie as the session after this
                return ok("status", 1);
            }
            case "41": {
                if (!captchaOk(session(r), r.p("captcha"))) return ok("status", 0, "err", "captcha wrong");
                if (!r.p("phone").matches("\\+?[0-9]{6,15}")) return ok("status", 0, "err", "invalid phone number");
                sendCode(r.p("phone"), "phone verification");
                return ok("status", 1);
            }
            case "42": {
                String want = st.verifyCodes.get(r.p("phone"));
                if (want == null || !want.equals(r.p("verify").trim())) return ok("status", 0, "err", "wrong verification code");
                st.verifyCodes.remove(r.p("phone"));
                a.phone = r.p("phone");
                a.phoneVerified = true;
                return ok("status", 1);
            }
            case "43": {
                Store.Pack p = st.pack(r.p("pay_uid"));
                boolean good = p != null && p.payments.contains(r.p("pay_id")) && st.payOption(r.p("pay_id")) != null;
                return ok("status", good ? 1 : 0, "err", good ? "" : "no such payment option");
            }
            case "44": case "4401": return streamerDetail(r, a);
            case "45": return upload(r, a);
            case "46": {
                a.fcmToken = r.p("FcmToken");
                a.deviceUid = r.p("uid");
                return ok("status", "1");
            }
            case "48": {
                Store.Streamer s = st.streamer(r.p("puber_id"));
                String level = r.p("level"), active = r.p("active");
                if (s == null || !(level.equals("0") || level.equals("1"))) return ok("status", "0", "err", "bad request");
                Set<String> set = level.equals("0") ? a.muted : a.blocked;
                if (active.equals("1")) set.add(s.id);
                else set.remove(s.id);
                return ok("status", "1", "isMute", bool(a.muted.contains(s.id)), "isBlock", bool(a.blocked.contains(s.id)));
            }
            case "50": {
                a.fcmToken = r.p("FcmToken");
                a.notify = r.p("isDel").equals("1") ? "0" : "1";
                return ok("status", "1");
            }
            case "51": {
                JsonArray arr = new JsonArray();
                for (Store.Pack p : st.regions.getOrDefault(r.p("region"), List.of())) {
                    JsonArray kinds = new JsonArray();
                    for (String pid : p.payments) {
                        Store.PayOption po = st.payOption(pid);
                        if (po != null) kinds.add(obj("pay_title", po.pay_title, "pay_id", po.pay_id, "pay_uid", p.id));
                    }
                    arr.add(obj("id", p.id, "point", String.valueOf(p.point), "discount", p.discount, "dollar", p.dollar,
                            "money", p.money, "pay_kind", kinds));
                }
                return Res.json(arr);
            }
            case "53": {
                String tok = StubServer.newSid();
                st.purchaseTokens.put(tok, a.id);
                return ok("status", "1", "token", tok);
            }
            case "54": {
                Store.Streamer s = st.streamer(r.p("target_id"));
                if (s == null) return ok("status", "0", "err", "no such streamer");
                double perMinute = 60 * num(r.p("audio_only").equals("1") ? s.callPointAudio : s.callPointVideo);
                if (s.online.equals("6") || s.online.equals("7")) return ok("status", "0", "err", "streamer does not take calls now");
                if (a.point < perMinute) return ok("status", "0", "err", "not enough points");
                for (Store.Call c : new ArrayList<>(st.calls))
                    if (c.user.equals(a.id) && !c.state.equals("ended")) server.rooms.endCall(c);
                Store.Call c = new Store.Call();
                c.id = st.newId();
                c.user = a.id;
                c.streamer = s.id;
                c.audioOnly = r.p("audio_only");
                c.token = r.p("token");
                c.state = "ringing";
                st.calls.add(c);
                server.broker.ring(c);
                return ok("status", "1", "call_id", c.id);
            }
            case "56": case "57": {
                Store.Call found = null;
                for (Store.Call c : st.calls)
                    if (c.user.equals(a.id) && c.streamer.equals(r.p("target_id")) && !c.state.equals("ended")) found = c;
                if (found == null) return ok("status", "0", "err", "no call");
                // 56 hangs up (the cost so far is settled); 57 acknowledges the streamer's MQTT answer
                if (code.equals("56")) server.rooms.endCall(found);
                else found.state = found.state.equals("refused") ? "ended" : found.state.equals("talking") ? "talking" : "answered";
                return ok("status", "1", "state", found.state);
            }
            case "58": {
                Store.Streamer s = st.streamer(r.p("target_id"));
                boolean can = s != null && !s.online.equals("6") && !s.online.equals("7")
                        && a.point >= 60 * Math.min(num(s.callPointAudio), num(s.callPointVideo));
                return ok("stauts", bool(can));
            }
            case "61": return missions(a);
            case "62": {
                Store.UserMission um = null;
                for (Store.UserMission u : st.userMissions) if (u.id.equals(r.p("id")) && u.user.equals(a.id)) um = u;
                Store.Mission m = um == null ? null : st.mission(um.mission);
                if (m == null || um.exe_count < m.count || !um.isGetPoint.equals("0")) return ok("status", "0", "err", "mission not completed");
                um.isGetPoint = "1";
                a.point += m.point;
                return ok("status", "1", "point", Store.pts(a.point));
            }
            case "66": {
                String n = a.notice;
                a.notice = null;
                return ok("status", n == null ? "1" : "0", "err", n == null ? "" : n);
            }
            case "67": return ok("status", 1, "isAdultVerify", a.adultVerified ? 1 : 0);
            case "501": {
                JsonArray arr = new JsonArray();
                for (Store.Streamer s : st.streamers) arr.add(streamerJson(r, s));
                return Res.json(arr);
            }
            case "17000": {
                Store.Streamer s = st.streamer(r.p("room"));
                if (s == null) return ok("status", 0, "err", "no such room");
                return ok("status", 1, "sessionID", StubServer.newSid(), "connnect", "c" + st.newId(), "site", r.host);
            }
            case "17601": {
                Store.Streamer s = st.streamer(r.p("ml"));
                if (s == null) return raw(obj("status", "0", "err", "no such room", "messageCode", "", "message", new JsonArray()));
                Store.Conversation c = st.conversation(a.id, s.id, true);
                c.messageCode = StubServer.newSid().substring(0, 8);
                JsonArray arr = new JsonArray();
                for (Store.Msg m : c.messages) {
                    if (m.from.equals("streamer")) m.read = true;
                    arr.add(obj("mess_no", m.id, "mess_date", m.adate, "mess_from_type", m.from.equals("user") ? "member" : "anchor",
                            "mess_cont", m.msg));
                }
                return raw(obj("status", "1", "messageCode", c.messageCode, "message", arr));
            }
            case "17602": {
                Store.Streamer s = st.streamer(r.p("ml"));
                Store.Conversation c = s == null ? null : st.conversation(a.id, s.id, false);
                if (c == null || c.messageCode == null || !c.messageCode.equals(r.p("messageCode")))
                    return raw(obj("status", "0", "err", "請重新整理", "second", 0));
                long wait = c.lastSent + st.hgMessageInterval * 1000L - System.currentTimeMillis();
                if (wait > 0) return raw(obj("status", "0", "err", "發送太快，", "second", (int) ((wait + 999) / 1000)));
                Res res = sendMessage(a, s.id, r.p("cont"));
                JsonObject o = com.google.gson.JsonParser.parseString(new String(res.body, StandardCharsets.UTF_8)).getAsJsonObject();
                if (!o.has("second")) o.addProperty("second", 0);
                if (o.get("status").getAsString().equals("1")) c.lastSent = System.currentTimeMillis();
                return raw(o);
            }
            default:
                return ok("status", 0, "err", "unknown code " + code).status(400);
        }
    }

    /** Answers the app re-decodes from ISO-8859-1 to UTF-8: UTF-8 bytes with no declared charset. */
    private static Res raw(JsonObject o) { return Res.text(o.toString(), "application/json"); }

    private static Store.Msg last(Store.Conversation c) { return c.messages.get(c.messages.size() - 1); }

    // ---------------------------------------------------------------- handlers with more steps

    private Res login(Req r) {
        Store.Session s = session(r);
        if (!captchaOk(s, r.p("captcha"))) return ok("status", 0, "err", "驗證碼錯誤 (captcha wrong)");
        Store.Account a = st.accountByUser(r.p("user"));
        // A phone number no account has is answered as an unverified account: the app opens its registration form.
        if (a == null && r.p("user").matches("\\+?[0-9]{6,15}")) return ok("status", 2, "isPhoneVerify", bool(false));
        if (a == null || !a.pass.equals(r.p("pass"))) return ok("status", 0, "err", "帳號或密碼錯誤 (account or password wrong)");
        if (!a.verified) {
            if (!st.verifyCodes.containsKey(a.user)) sendCode(a.user, "login verification");
            return ok("status", 2, "isPhoneVerify", bool(a.phoneVerified));
        }
        s.account = a.id;
        s.uid = r.p("uid");
        st.progress(a, "login");
        return ok("status", 1, "token", s.sid, "nick", a.nick, "point", Store.pts(a.point), "theme", accountPic(r, a, true),
                "headpic", accountPic(r, a, false), "isPhoneVerify", bool(a.phoneVerified));
    }

    private Res profile(Req r, Store.Account a) {
        Store.Session s = session(r);
        if (!r.p("uid").isEmpty()) s.uid = r.p("uid");
        return ok("status", 1, "id", a.id, "token", s.sid, "nick", a.nick, "point", Store.pts(a.point),
                "theme", accountPic(r, a, true), "headpic", accountPic(r, a, false), "isPhoneVerify", bool(a.phoneVerified));
    }

    private Res sendGift(Req r, Store.Account a, boolean hg) {
        Store.Gift g = st.gift(r.p("id"));
        Store.Streamer s = st.streamer(r.p("room"));
        if (g == null || g.hg != hg || s == null) return ok("status", "0", "err", "no such gift or room");
        if (g.point < s.giftPointsMinimum) return ok("status", "0", "err", "gift below the room minimum " + s.giftPointsMinimum);
        if (a.point < g.point) return ok("status", "0", "err", "not enough points");
        a.point -= g.point;
        st.record(a, g.text, s.id, g.point);
        st.progress(a, "gift");
        Store.Conversation c = st.conversation(a.id, s.id, true);
        Store.Msg m = new Store.Msg();
        m.id = st.newId();
        m.from = "user";
        m.msg = "[" + g.text + "]" + (r.p("message").isEmpty() ? "" : " " + r.p("message"));
        m.adate = Store.now();
        c.messages.add(m);
        server.rooms.giftSent(a, s, g);
        return ok("status", "1", "point", Store.pts(a.point));
    }

    private Res buyMedia(Store.Account a, String id) {
        Store.Media m = st.media(id);
        if (m == null) return ok("status", 0, "err", "no such media");
        if (st.canSee(a, m)) return ok("status", 1, "point", Store.pts(a.point));
        if (a.point < m.price) return ok("status", 0, "err", "not enough points");
        a.point -= m.price;
        a.bought.add(m.id);
        st.record(a, m.ext.equals("1") ? "寫真影片" : "寫真照片", m.streamer, m.price);
        st.progress(a, "buy");
        return ok("status", 1, "point", Store.pts(a.point));
    }

    private Res sendMessage(Store.Account a, String room, String text) {
        Store.Streamer s = st.streamer(room);
        if (s == null) return ok("status", "0", "err", "no such streamer");
        if (text.trim().isEmpty()) return ok("status", "0", "err", "empty message");
        if (a.point < s.messageFee) return ok("status", "0", "err", "not enough points");
        a.point -= s.messageFee;
        if (s.messageFee > 0) st.record(a, "付費簡訊", s.id, s.messageFee);
        st.progress(a, "message");
        Store.Conversation c = st.conversation(a.id, s.id, true);
        Store.Msg m = new Store.Msg();
        m.id = st.newId();
        m.from = "user";
        m.msg = text;
        m.adate = Store.now();
        c.messages.add(m);
        return ok("status", "1", "msg_id", c.id);
    }

    private JsonObject streamerJson(Req r, Store.Streamer s) {
        return obj("id", s.id, "nick", s.nick, "headpic", headOf(r, s), "isOfflineCall", s.isOfflineCall,
                "room_viewer", s.roomViewer, "online", s.online);
    }

    private JsonObject photoJson(Req r, Store.Media m, Store.Account a) {
        String bought = bool(a != null && a.bought.contains(m.id));
        return obj("id", m.id, "src", obj("file", r.base() + "/photo/" + m.id + ".jpg", "ext", m.ext,
                "isPay", bought, "price", String.valueOf(m.price)));
    }

    private JsonObject postJson(Req r, Store.Post p, Store.Account a) {
        Store.Streamer s = st.streamer(p.streamer);
        JsonArray photos = new JsonArray();
        for (String id : p.media) {
            Store.Media m = st.media(id);
            if (m != null) photos.add(photoJson(r, m, a));
        }
        return obj("id", p.id, "content", p.content, "photo", photos, "adate", p.adate,
                "all_like", String.valueOf(st.likeCount(p.id)), "my_like", bool(a != null && a.likes.contains(p.id)),
                "favorite", bool(a != null && a.favorites.contains(s.id)), "headpic", headOf(r, s), "nick", s.nick,
                "puber_id", s.id, "all_favorite", String.valueOf(st.favoriteCount(s.id)));
    }

    private Res streamerDetail(Req r, Store.Account a) {
        Store.Streamer s = st.streamer(r.p("puber_id"));
        if (s == null) return ok("status", 0, "err", "no such streamer");
        JsonArray media = new JsonArray(), feed = new JsonArray();
        for (Store.Media m : st.media)
            if (m.gallery && m.streamer.equals(s.id))
                media.add(obj("id", m.id, "ext", m.ext, "isPay", bool(a != null && a.bought.contains(m.id)),
                        "price", String.valueOf(m.price), "src", r.base() + "/photo/" + m.id + ".jpg"));
        List<Store.Post> posts = new ArrayList<>();
        for (Store.Post p : st.posts) if (p.streamer.equals(s.id)) posts.add(p);
        posts.sort((x, y) -> y.adate.compareTo(x.adate));
        for (Store.Post p : posts) feed.add(postJson(r, p, a));
        return ok("status", 1, "id", s.id, "nick", s.nick, "headpic", headOf(r, s), "theme", r.base() + "/photo/s" + s.id + "_theme.jpg",
                "online", s.online, "isOfflineCall", s.isOfflineCall, "one_point", s.onePoint, "multi_point", s.multiPoint,
                "call_point_a_only", s.callPointAudio, "call_point_av", s.callPointVideo,
                "Media_Host_URL", s.mediaHost == null ? "null" : s.mediaHost, "giftPointsMinimum", s.giftPointsMinimum,
                "all_favorite", String.valueOf(st.favoriteCount(s.id)), "favorite", bool(a != null && a.favorites.contains(s.id)),
                "free_room", s.freeRoom, "description", s.description == null ? "null" : s.description,
                "isBlock", bool(a != null && a.blocked.contains(s.id)), "isMute", bool(a != null && a.muted.contains(s.id)),
                "media", media, "feed", feed);
    }

    private Res missions(Store.Account a) {
        JsonArray never = new JsonArray(), doing = new JsonArray();
        for (Store.Mission m : st.missions) {
            Store.UserMission um = null;
            for (Store.UserMission u : st.userMissions) if (u.user.equals(a.id) && u.mission.equals(m.id)) um = u;
            JsonObject o = obj("title", m.title, "content", m.content, "kind", m.kind, "DateStart", m.DateStart,
                    "DateEnd", m.DateEnd, "point", Store.pts(m.point), "count", String.valueOf(m.count));
            if (um == null) {
                o.addProperty("exe_count", "0");
                never.add(o);
                continue;
            }
            String today = Store.today();
            o.addProperty("id", um.id);
            o.addProperty("mission_id", m.id);
            o.addProperty("user_id", a.id);
            o.addProperty("exe_count", String.valueOf(um.exe_count));
            o.addProperty("isOK", bool(um.exe_count >= m.count));
            o.addProperty("isExpire", bool(m.DateEnd != null && m.DateEnd.length() >= 3 && today.compareTo(m.DateEnd) > 0));
            o.addProperty("isGetPoint", um.isGetPoint);
            o.addProperty("adate", um.adate);
            doing.add(o);
        }
        return ok("neverDoMission", never, "doingMission", doing);
    }

    /** code=45: multipart POST with text part "type" ("1" banner, else avatar) and file part "images". */
    private Res upload(Req r, Store.Account a) {
        String ctype = r.header("Content-Type");
        int b = ctype.indexOf("boundary=");
        if (!r.method.equals("POST") || b < 0) return ok("status", "0", "err", "multipart POST expected");
        String boundary = ctype.substring(b + 9).replace("\"", "").split(";")[0].trim();
        String type = "0";
        byte[] image = null;
        byte[] body = r.body;
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 2 <= body.length && body[start] == '-' && body[start + 1] == '-') break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delim, start);
            if (headEnd < 0 || next < 0) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int dataStart = headEnd + 4, dataEnd = next - 2;   // part data ends with CRLF before the delimiter
            byte[] data = java.util.Arrays.copyOfRange(body, dataStart, Math.max(dataStart, dataEnd));
            if (head.contains("name=\"type\"")) type = new String(data, StandardCharsets.UTF_8).trim();
            else if (head.contains("name=\"images\"")) image = data;
            pos = next;
        }
        if (image == null || image.length == 0) return ok("status", "0", "err", "no image");
        String name = "up" + st.newId() + ".jpg";
        st.uploads.put(name, image);
        if (type.equals("1")) a.theme = name;
        else a.headpic = name;
        a.notice = (type.equals("1") ? "banner" : "avatar") + " picture updated";
        return ok("status", "1", "pic", r.base() + "/photo/" + name);
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- other paths

    /**
     * pay.php?pay_id=&pay_uid=: creates (or reuses) the signed-in account's unpaid charge order for that
     * package and method. JSON for the app's requests ({status, qr, expire, money, kind, ...}); an HTML page
     * when a browser/WebView asks for xhtml (or view=html). Its qr is the order's own link (a USDT option: an
     * address made from the order). pay.php?order=ID shows one order; &qr=1 gives the app
     * {MerchantTradeNo, qr: data URI of a picture}. Orders get paid only through StubServer.markPaid.
     */
    Res pay(Req r) throws Exception {
        if (!r.p("order").isEmpty()) {
            Store.Order o = st.order(r.p("order"));
            if (o == null) return Res.html("Order not found", "<p>No order " + StubServer.esc(r.p("order")) + ".</p>").status(404);
            if (r.p("qr").equals("1") && !r.wantsHtml())
                return ok("MerchantTradeNo", o.id, "qr", StubServer.dataUri(StubServer.draw("ORDER " + o.id, 250, 250, java.awt.Color.WHITE, "png")));
            if (!r.wantsHtml()) return Res.json(orderJson(r, o));
            return Res.html("Order " + o.id, orderHtml(o));
        }
        Store.Account a = me(r);
        Store.Pack p = st.pack(r.p("pay_uid"));
        Store.PayOption po = st.payOption(r.p("pay_id"));
        String err = a == null ? "not signed in" : p == null || po == null || !p.payments.contains(po.pay_id) ? "no such payment option" : null;
        if (err != null) return r.wantsHtml() ? Res.html("Payment", "<p>" + err + "</p>").status(400) : ok("status", 0, "err", err);
        Store.Order o = null;
        for (Store.Order x : st.orders)
            if (x.user.equals(a.id) && x.pack.equals(p.id) && x.payId.equals(po.pay_id) && x.status.equals("unpaid")
                    && x.expire * 1000 > System.currentTimeMillis()) o = x;
        if (o == null) {
            o = new Store.Order();
            o.id = st.newId();
            o.user = a.id;
            o.pack = p.id;
            o.payId = po.pay_id;
            o.money = p.money;
            o.point = p.point;
            o.adate = Store.now();
            o.expire = System.currentTimeMillis() / 1000 + 15 * 60;
            st.orders.add(o);
        }
        return r.wantsHtml() ? Res.html("Order " + o.id, orderHtml(o)) : Res.json(orderJson(r, o));
    }

    private JsonObject orderJson(Req r, Store.Order o) {
        Store.PayOption po = st.payOption(o.payId);
        return obj("status", 1, "order_id", o.id, "MerchantTradeNo", o.id, "money", (double) o.money, "point", Store.pts(o.point),
                "expire", o.expire, "kind", po == null ? "" : po.pay_title, "paid", o.status.equals("paid") ? 1 : 0,
                "qr", po != null && po.pay_title.equals("USDT") ? "T" + Integer.toHexString(("usdt:" + o.user + ":" + o.id).hashCode())
                        : r.base() + "/pay.php?order=" + o.id + "&qr=1");
    }

    private String orderHtml(Store.Order o) {
        Store.PayOption po = st.payOption(o.payId);
        return "<table border=\"1\"><tr><th>Order</th><td id=\"order\">" + o.id + "</td></tr>"
                + "<tr><th>Payment</th><td>" + StubServer.esc(po == null ? o.payId : po.pay_title) + "</td></tr>"
                + "<tr><th>Amount</th><td>" + o.money + "</td></tr><tr><th>Points</th><td>" + Store.pts(o.point) + "</td></tr>"
                + "<tr><th>Status</th><td id=\"status\">" + o.status + "</td></tr></table>"
                + "<p>This stand-in takes no payment; the order is settled only by the test API (markPaid).</p>";
    }

    /** charge.htm#TOKEN (token from code=53): the page moves the fragment into ?t= so the server can show that account's points and orders. */
    Res chargePage(Req r) {
        Store.Account a = st.account(st.purchaseTokens.getOrDefault(r.p("t"), ""));
        if (a == null)
            return Res.html("Points", "<p id=\"msg\">Not signed in.</p><script>if(location.hash.length>1&&location.search.indexOf('t=')<0)"
                    + "location.replace(location.pathname+'?t='+encodeURIComponent(location.hash.substring(1)));</script>");
        StringBuilder b = new StringBuilder("<p>" + StubServer.esc(a.nick) + ": <span id=\"points\">" + Store.pts(a.point) + "</span> points</p>");
        b.append("<table border=\"1\"><tr><th>Order</th><th>Date</th><th>Amount</th><th>Points</th><th>Status</th></tr>");
        for (Store.Order o : st.orders)
            if (o.user.equals(a.id))
                b.append("<tr><td>").append(o.id).append("</td><td>").append(o.adate).append("</td><td>").append(o.money)
                        .append("</td><td>").append(Store.pts(o.point)).append("</td><td>").append(o.status).append("</td></tr>");
        b.append("</table>");
        for (List<Store.Pack> packs : st.regions.values())
            for (Store.Pack p : packs)
                for (String pid : p.payments) {
                    Store.PayOption po = st.payOption(pid);
                    if (po != null) b.append("<p>").append(p.point).append(" points, ").append(StubServer.esc(p.dollar)).append(' ')
                            .append(p.money).append(" (").append(StubServer.esc(po.pay_title)).append(")</p>");
                }
        return Res.html("Points", b.toString());
    }

    /** info.php?id=N (the yeslive_info_api resource + streamer id): nick, prices, headpic and life_pic [{id, src, price (int)}]. */
    Res streamerInfo(Req r) {
        Store.Streamer s = st.streamer(r.p("id"));
        if (s == null) return ok("status", 0, "err", "no such streamer").status(404);
        JsonArray life = new JsonArray();
        for (Store.Media m : st.media)
            if (m.gallery && m.streamer.equals(s.id))
                life.add(obj("id", m.id, "src", m.id + (m.ext.equals("1") ? ".mp4" : ".jpg"), "price", m.price));
        return ok("id", s.id, "nick", s.nick, "headpic", headOf(r, s), "one_point", s.onePoint, "multi_point", s.multiPoint,
                "online", s.online, "life_pic", life);
    }

    /** The hougong (id > 10000) streamer id list: [{id (int)}]. */
    Res hougongIds() {
        JsonArray arr = new JsonArray();
        for (Store.Streamer s : st.streamers)
            if (Integer.parseInt(s.id) > 10000) arr.add(obj("id", Integer.parseInt(s.id)));
        return Res.json(arr);
    }
}
