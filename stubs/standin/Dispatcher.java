// Stands in for the app's chat server: answers each WebSocket packet and HTTP call from the
// in-memory State, and pushes what other users' clients must learn (messages, delivery, typing,
// presence, intros, luck, likes, questions). Replies copy the request's class, action, id and
// parameters and add "status" and "body", which is how the client matches them.
package standin;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.java_websocket.WebSocket;

/**
 * Keeps every user, message, photo, intro, hookup and question in one in-memory State, which is
 * lost when ChatServer.start makes a new Dispatcher; the synchronized entry points serialize every
 * handler. A new connection gets a challenge, and only auth packets are handled until auth/login
 * matches md5 of the access token, that challenge and the connection's secret header. The
 * connection then joins its user's list in online, through which push reaches every open
 * connection of that user.
 */
class Dispatcher {

    /** One WebSocket connection: its handshake headers, challenge and the logged-in user. */
    static class Conn {
        final WebSocket ws;
        final String hash, secret, countryCode, phone;
        final String challenge = random(16), sessionId = random(12);
        State.User user;

        Conn(WebSocket ws, String hash, String secret, String countryCode, String phone) {
            this.ws = ws;
            this.hash = hash;
            this.secret = secret;
            this.countryCode = countryCode;
            this.phone = phone;
        }
    }

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final SecureRandom RANDOM = new SecureRandom();
    final State state = new State();
    private final Map<String, List<Conn>> online = new LinkedHashMap<>();

    static String random(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static String str(Map<String, Object> p, String key) {
        Object v = p.get(key);
        return v == null ? null : v.toString();
    }

    /**
     * True for Boolean true or any value whose text is 1 or true; null, 0, false and any other
     * text are false.
     */
    private static boolean truthy(Object v) {
        return v != null && (Boolean.TRUE.equals(v) || "1".equals(v.toString()) || "true".equals(v.toString()));
    }

    private static void send(Conn c, Map<String, Object> packet) {
        try {
            if (c.ws.isOpen()) c.ws.send(JSON.writeValueAsString(packet));
        } catch (Exception ignored) {
        }
    }

    private static void reply(Conn c, Map<String, Object> req, int status, Object body) {
        Map<String, Object> m = new LinkedHashMap<>(req);
        m.put("status", status);
        m.put("body", body == null ? map() : body);
        send(c, m);
    }

    /** A packet to every open connection of the user; the top-level map may add keys like "friend". */
    private void push(String hash, String cls, String action, Map<String, Object> top, Object body) {
        List<Conn> conns = online.get(hash);
        if (conns == null) return;
        Map<String, Object> m = map("class", cls, "action", action, "id", state.newId("p"));
        if (top != null) m.putAll(top);
        m.put("status", 200);
        m.put("body", body);
        for (Conn c : new ArrayList<>(conns)) send(c, m);
    }

    private void pushFriends(State.User u) {
        push(u.hash, "contacts", "friends", null, state.friendList(u));
    }

    /** Tells two online mutual friends that the other is online. */
    private void presenceBoth(State.User a, State.User b) {
        if (!State.mutual(a, b) || !isOnline(a.hash) || !isOnline(b.hash)) return;
        push(a.hash, "contacts", "presence", null, map("contact", State.num(b.hash), "status", true, "reply", false));
        push(b.hash, "contacts", "presence", null, map("contact", State.num(a.hash), "status", true, "reply", false));
    }

    boolean isOnline(String hash) {
        List<Conn> conns = online.get(hash);
        return conns != null && !conns.isEmpty();
    }

    synchronized void opened(Conn c) {
        send(c, map("class", "auth", "action", "challenge", "id", "challenge", "status", 200,
                "body", map("value", c.challenge, "session_id", c.sessionId)));
    }

    /**
     * Friends are told the user went offline only when the last of the user's connections closes.
     * A connection that never logged in was never in online and is skipped.
     */
    synchronized void closed(Conn c) {
        if (c.user == null) return;
        List<Conn> conns = online.get(c.user.hash);
        if (conns != null) conns.remove(c);
        if (!isOnline(c.user.hash)) {
            for (State.User f : state.friends(c.user)) {
                push(f.hash, "contacts", "presence", null, map("contact", State.num(c.user.hash), "status", false, "reply", false));
            }
        }
    }

    @SuppressWarnings("unchecked")
    synchronized void received(Conn c, String text) {
        Map<String, Object> req;
        try {
            req = JSON.readValue(text, LinkedHashMap.class);
        } catch (Exception e) {
            return;
        }
        String cls = str(req, "class"), action = str(req, "action");
        if (cls == null || action == null) return;
        // Before login, every class but auth is echoed back with class error and status 401 and is
        // not handled.
        if (!cls.equals("auth") && c.user == null) {
            Map<String, Object> m = new LinkedHashMap<>(req);
            m.put("class", "error");
            reply(c, m, 401, null);
            return;
        }
        try {
            handle(c, req, cls + "/" + action);
        } catch (RuntimeException e) {
            Map<String, Object> m = new LinkedHashMap<>(req);
            m.put("class", "error");
            reply(c, m, 500, map("error", String.valueOf(e)));
        }
    }

    @SuppressWarnings("unchecked")
    private void handle(Conn c, Map<String, Object> p, String what) {
        State.User me = c.user;
        switch (what) {
            case "auth/register": {
                Long key = State.num(c.hash);
                if (key == null || key <= 0) {
                    reply(c, p, 400, null);
                    return;
                }
                State.User u = state.user(c.hash);
                boolean known = u != null && u.activated;
                if (u == null) {
                    u = new State.User(c.hash);
                    u.userId = state.newId("u");
                    state.users.put(c.hash, u);
                }
                u.countryCode = c.countryCode;
                u.phone = (c.countryCode == null ? "" : c.countryCode) + (c.phone == null ? "" : c.phone);
                // Registering again makes a new four-digit code (1000 to 9999) and a new request
                // code and clears verified, so only the latest code can be activated and
                // exchanged.
                u.code = String.valueOf(1000 + RANDOM.nextInt(9000));
                u.requestCode = random(8);
                u.verified = false;
                reply(c, p, 200, map("user_id", u.userId, "code", u.code, "request_code", u.requestCode,
                        "msg", "Hookup code " + u.code, "short_code", "", "alt_msg", "Your Hookup code is " + u.code,
                        "phone", u.phone, "status", known ? "active" : "new"));
                return;
            }
            case "auth/access_token": {
                State.User u = state.user(c.hash);
                // verified is set only by the HTTP activate call, so a token is issued only after
                // that call matched this user's phone and code.
                if (u == null || !u.verified || u.code == null || !u.code.equals(str(p, "code"))
                        || !u.requestCode.equals(str(p, "request_code"))) {
                    reply(c, p, 401, null);
                    return;
                }
                u.accessToken = random(16);
                reply(c, p, 200, map("access_token", u.accessToken, "request_code", u.requestCode));
                return;
            }
            case "auth/login": {
                State.User u = state.user(c.hash);
                if (u == null || u.accessToken == null) {
                    // A user this server does not know: tell the client to register afresh.
                    send(c, map("class", "auth", "action", "reset", "id", "reset", "status", 200, "body", map()));
                    return;
                }
                // A wrong hash answers 433 and leaves the connection without a user, so its later
                // non-auth packets still get 401.
                if (!md5(u.accessToken + "." + c.challenge + "." + c.secret).equals(str(p, "hash"))) {
                    reply(c, p, 433, null);
                    return;
                }
                c.user = u;
                List<Conn> conns = online.computeIfAbsent(u.hash, k -> new ArrayList<>());
                if (!conns.contains(c)) conns.add(c);
                reply(c, p, 200, null);
                return;
            }
            case "contacts/push": {
                List<Object> list = (List<Object>) p.get("contacts");
                if (list != null) {
                    for (Object o : list) {
                        if (!(o instanceof Map)) continue;
                        String h = str((Map<String, Object>) o, "phone");
                        if (State.num(h) != null && !h.equals(me.hash)) me.contacts.put(h, str((Map<String, Object>) o, "name"));
                    }
                }
                reply(c, p, 200, state.friendList(me));
                // Others whose view of me changed (a contact who now sees me, or is now mutual).
                for (State.User v : state.users.values()) {
                    // presenceBoth sends presence only when the pair is mutual and both are
                    // online, so a one-way contact just gets a new friend list.
                    if (v != me && isOnline(v.hash) && (State.has(v, me) || State.has(me, v))) {
                        pushFriends(v);
                        presenceBoth(me, v);
                    }
                }
                return;
            }
            case "contacts/friends":
                reply(c, p, 200, state.friendList(me));
                return;
            case "contacts/presence": {
                boolean status = truthy(p.get("status"));
                List<Object> to = (List<Object>) p.get("contacts");
                if (to == null) {
                    for (State.User f : state.friends(me)) {
                        // Without a contacts list, every friend who has not blocked me is told,
                        // with reply equal to status. A listed contact is told only if mutual,
                        // with reply false.
                        if (!f.blocked.contains(me.hash)) push(f.hash, "contacts", "presence", null, map("contact", State.num(me.hash), "status", status, "reply", status));
                    }
                } else {
                    for (Object h : to) {
                        State.User f = state.member(String.valueOf(h));
                        if (f != null && State.mutual(me, f) && !f.blocked.contains(me.hash)) push(f.hash, "contacts", "presence", null, map("contact", State.num(me.hash), "status", status, "reply", false));
                    }
                }
                return;
            }
            case "contacts/info": {
                State.User v = state.member(str(p, "hash"));
                if (v == null) {
                    reply(c, p, 404, null);
                    return;
                }
                List<Object> mutualFriends = new ArrayList<>();
                for (State.User f : state.friends(me)) {
                    if (State.mutual(f, v)) mutualFriends.add(State.num(f.hash));
                }
                Map<String, Object> profile = state.profile(me, v);
                profile.put("mutual_friends", mutualFriends);
                reply(c, p, 200, map("profile", profile));
                return;
            }
            case "contacts/friend_friends": {
                State.User f = state.member(str(p, "friend"));
                if (f == null || !State.mutual(me, f)) {
                    reply(c, p, 403, null);
                    return;
                }
                List<Object> list = new ArrayList<>();
                for (State.User ff : state.contactsOnApp(f)) {
                    if (ff != me && ff.activated) list.add(state.friendFriend(me, f, ff));
                }
                reply(c, p, 200, list);
                return;
            }
            case "contacts/block":
            case "contacts/unblock": {
                State.User v = state.member(str(p, "contact"));
                if (v == null) {
                    reply(c, p, 404, null);
                    return;
                }
                if (what.endsWith("/block")) me.blocked.add(v.hash); else me.blocked.remove(v.hash);
                reply(c, p, 200, map("contact", v.hash));
                pushFriends(v);
                return;
            }
            case "contacts/no_hookup": {
                List<Object> list = (List<Object>) p.get("contacts");
                if (list != null) for (Object h : list) if (State.num(String.valueOf(h)) != null) me.noHookup.add(String.valueOf(h));
                reply(c, p, 200, null);
                pushFriends(me);
                return;
            }
            case "contacts/lucky": {
                State.User v = state.member(str(p, "friend"));
                if (v == null || !State.mutual(me, v)) {
                    reply(c, p, 403, null);
                    return;
                }
                if (truthy(p.get("feel"))) me.lucky.add(v.hash); else me.lucky.remove(v.hash);
                int luck = State.luck(me, v);
                reply(c, p, 200, map("luck", luck));
                // Only a luck of 3 is pushed to the friend, with my hash as friend; lower values
                // go back only to me.
                if (luck == 3) push(v.hash, "alert", "lucky", map("friend", me.hash), map("luck", 3));
                return;
            }
            case "contacts/lucky_status": {
                List<Object> list = new ArrayList<>();
                for (State.User f : state.friends(me)) {
                    if (State.luck(me, f) > 0) list.add(map("friend", State.num(f.hash), "luck", State.luck(me, f)));
                }
                reply(c, p, 200, list);
                return;
            }
            case "contacts/intro": {
                State.User v = state.member(str(p, "contact"));
                if (v == null || v.blocked.contains(me.hash)) {
                    reply(c, p, 404, map("contact", str(p, "contact")));
                    return;
                }
                // 206 means the two are already mutual, and 205 means an intro from me to them is
                // still at status 1. Only in the other cases is a new intro stored and pushed.
                if (State.mutual(me, v)) {
                    reply(c, p, 206, map("contact", v.hash));
                    return;
                }
                for (State.Intro i : state.intros) {
                    if (i.from.equals(me.hash) && i.to.equals(v.hash) && i.status == 1) {
                        reply(c, p, 205, map("contact", v.hash));
                        return;
                    }
                }
                State.Intro i = new State.Intro();
                i.from = me.hash;
                i.to = v.hash;
                state.intros.add(i);
                reply(c, p, 200, map("contact", v.hash));
                push(v.hash, "alert", "intro", null, state.intro(i));
                return;
            }
            case "contacts/introductions": {
                List<Object> list = new ArrayList<>();
                for (State.Intro i : state.intros) {
                    if (i.from.equals(me.hash) || i.to.equals(me.hash)) list.add(state.intro(i));
                }
                reply(c, p, 200, list);
                return;
            }
            case "contacts/confirm_intro": {
                State.Intro intro = null;
                for (State.Intro i : state.intros) {
                    if (i.from.equals(str(p, "contact")) && i.to.equals(me.hash)) intro = i;
                }
                if (intro == null) {
                    reply(c, p, 404, null);
                    return;
                }
                State.User from = state.user(intro.from);
                // Accepting sets status 2 and adds the requester to my contacts under their
                // current name; anything else sets 0. Both sides then get fresh friend lists.
                intro.status = truthy(p.get("accept")) ? 2 : 0;
                if (intro.status == 2) me.contacts.put(from.hash, from.name);
                reply(c, p, 200, map("contact", from.hash, "status", intro.status));
                push(from.hash, "alert", "intro", null, state.intro(intro));
                pushFriends(me);
                pushFriends(from);
                presenceBoth(me, from);
                return;
            }
            case "me/get":
                reply(c, p, 200, state.me(me));
                return;
            case "me/update": {
                Map<String, Object> profile = (Map<String, Object>) p.get("profile");
                if (profile != null) {
                    if (profile.containsKey("name")) me.name = str(profile, "name");
                    if (profile.containsKey("email")) me.email = str(profile, "email");
                    if (profile.containsKey("gender")) me.gender = str(profile, "gender");
                    if (profile.containsKey("country")) me.country = str(profile, "country");
                    if (profile.containsKey("age_range")) me.ageRange = str(profile, "age_range");
                }
                reply(c, p, 200, state.me(me));
                return;
            }
            case "me/push":
                me.pushToken = str(p, "token");
                reply(c, p, 200, null);
                return;
            case "status/add": {
                String id = str(p, "status_id"), content = str(p, "content");
                if (content != null) me.statuses.put(id, content);
                me.status = content != null ? content : me.statuses.get(id);
                reply(c, p, 200, map("status_id", id));
                return;
            }
            case "message/send": {
                if (str(p, "room_type") != null) state.chatRoomType = str(p, "room_type");
                State.Message m = new State.Message();
                m.type = p.get("type") == null ? "text" : str(p, "type");
                m.content = str(p, "content");
                m.ref = str(p, "ref");
                State.Message before = state.sentBefore(me.hash, m.ref);
                // When sentBefore finds an earlier message from me with this ref, the reply is 200
                // with that message's id, and nothing is stored or pushed again. Otherwise
                // deliver's code is the status.
                int status = before != null ? 200 : deliver(me, str(p, "room_id"), m);
                if (before != null) m = before;
                reply(c, p, status, status == 200 ? map("message_id", m.id) : null);
                return;
            }
            case "message/get": {
                List<Object> list = new ArrayList<>();
                for (State.Message m : state.messages) {
                    if (m.to.equals(me.hash) || m.from.equals(me.hash)) list.add(state.historyMessage(me, m));
                }
                reply(c, p, 200, list);
                // Deliveries that happened while the sender was away.
                for (State.Message m : state.messages) {
                    // These pushes repeat on each message/get until message/delivered marks the
                    // ids as acked.
                    if (m.from.equals(me.hash) && m.delivered && !m.acked) push(me.hash, "alert", "delivered", null, map("message_id", m.id));
                }
                return;
            }
            case "alert/received": {
                // Without a truthy delivered flag the alert is ignored. This action never replies.
                if (!truthy(p.get("delivered"))) return;
                Object ids = p.get("alert_id");
                List<Object> list = ids instanceof List ? (List<Object>) ids : Collections.singletonList(ids);
                for (State.Message m : state.messages) {
                    if (m.to.equals(me.hash) && !m.delivered && list.contains(m.id)) {
                        m.delivered = true;
                        push(m.from, "alert", "delivered", null, map("message_id", m.id));
                    }
                }
                return;
            }
            case "message/delivered": {
                List<Object> ids = (List<Object>) p.get("ids");
                for (State.Message m : state.messages) {
                    if (ids != null && m.from.equals(me.hash) && ids.contains(m.id)) m.acked = true;
                }
                reply(c, p, 200, null);
                return;
            }
            case "alert/typing": {
                State.User v = state.member(str(p, "room"));
                if (v != null && !v.blocked.contains(me.hash)) {
                    push(v.hash, "alert", "typing", null, map("room", me.hash, "from", State.num(me.hash),
                            "room_type", state.chatRoomType, "start", truthy(p.get("start"))));
                }
                return;
            }
            case "hookup/send": {
                // Every reply to hookup/send is shaped as message/send, with the client's ref as
                // its id.
                Map<String, Object> ack = map("class", "message", "action", "send", "id", str(p, "ref"), "ref", str(p, "ref"));
                State.Message before = state.sentBefore(me.hash, str(p, "ref"));
                State.Hookup sent = before == null ? null : state.hookupOf(before.id);
                if (sent != null) {
                    reply(c, ack, 200, hookupAck(sent));
                    return;
                }
                State.User to = state.member(str(p, "friendfriend"));
                State.User common = to == null ? null : state.commonFriend(me, to);
                // 206 covers an unknown target, a block by the target and a missing common friend;
                // 205 below covers a request already made to the same target.
                if (to == null || to.blocked.contains(me.hash) || common == null) {
                    reply(c, ack, 206, null);
                    return;
                }
                for (State.Hookup h : state.hookups) {
                    if (h.from.equals(me.hash) && h.to.equals(to.hash)) {
                        reply(c, ack, 205, null);
                        return;
                    }
                }
                State.Message m = new State.Message();
                m.type = "hookup";
                m.content = "";
                m.ref = str(p, "ref");
                m.common = common.hash;
                State.Hookup h = new State.Hookup();
                h.from = me.hash;
                h.to = to.hash;
                h.common = common.hash;
                // via is the friend the client named when that parses as a number, else the common
                // friend.
                h.via = State.num(str(p, "friend")) != null ? str(p, "friend") : common.hash;
                h.ref = m.ref;
                m.id = h.messageId = state.newId("m");
                state.hookups.add(h);
                deliver(me, to.hash, m);
                reply(c, ack, 200, hookupAck(h));
                return;
            }
            case "hookup/get": {
                String type = str(p, "type");
                List<Object> list = new ArrayList<>();
                for (State.Hookup h : state.hookups) {
                    String who = "to".equals(type) ? h.to : "from".equals(type) ? h.from : h.common;
                    if (me.hash.equals(who)) list.add(state.hookup(me, h));
                }
                reply(c, p, 200, list);
                return;
            }
            case "hookup/confirm": {
                State.Hookup h = state.hookupOf(String.valueOf(p.get("msg_id")));
                if (h == null || !h.to.equals(me.hash)) {
                    reply(c, p, 404, null);
                    return;
                }
                h.status = truthy(p.get("accept")) ? "accepted" : "rejected";
                Map<String, Object> body = map("status", h.status, "msg_id", h.messageId);
                reply(c, p, 200, body);
                List<Conn> conns = online.get(h.from);
                if (conns != null) {
                    // The requester hears the answer on each open connection as a hookup/confirm
                    // packet with status 205.
                    for (Conn rc : new ArrayList<>(conns)) reply(rc, map("class", "hookup", "action", "confirm", "id", state.newId("p")), 205, body);
                }
                if ("accepted".equals(h.status)) introduce(state.user(h.from), me);
                return;
            }
            case "photos/like": {
                State.Photo ph = state.photos.get(str(p, "file_id"));
                if (ph == null) {
                    reply(c, p, 404, null);
                    return;
                }
                int liked = truthy(p.get("liked")) ? 1 : 0;
                ph.likes.put(me.hash, liked);
                ph.likeTimes.put(me.hash, State.now());
                reply(c, p, 200, map("file_id", ph.id, "liked", liked, "success", 1));
                if (!ph.owner.equals(me.hash)) push(ph.owner, "photos", "like", null, likePush(ph, me));
                return;
            }
            case "photos/get": {
                List<Object> list = new ArrayList<>();
                List<Map<String, Object>> pushes = new ArrayList<>();
                for (State.Photo ph : state.photos.values()) {
                    if (!ph.owner.equals(me.hash)) continue;
                    for (String h : ph.likes.keySet()) {
                        State.User liker = state.user(h);
                        if (liker == null || liker == me) continue;
                        Map<String, Object> like = likePush(ph, liker);
                        list.add(like);
                        if (ph.likes.get(h) == 1) pushes.add(like);
                    }
                }
                reply(c, p, 200, list);
                for (Map<String, Object> like : pushes) push(me.hash, "photos", "like", null, like);
                return;
            }
            case "photos/details": {
                State.Photo ph = state.photos.get(str(p, "file_id"));
                reply(c, p, ph == null ? 404 : 200, ph == null ? null : state.photo(ph));
                return;
            }
            case "photos/delete": {
                State.Photo ph = state.photos.get(str(p, "file_id"));
                if (ph == null || !ph.owner.equals(me.hash)) {
                    reply(c, p, 404, null);
                    return;
                }
                me.photos.remove(ph.id);
                state.photos.remove(ph.id);
                if (ph.id.equals(me.picture)) me.picture = null;
                reply(c, p, 200, map("file_id", ph.id));
                return;
            }
            case "questions/get": {
                long ts = p.get("ts") instanceof Number ? ((Number) p.get("ts")).longValue() : 0;
                List<Object> list = new ArrayList<>();
                for (State.Question q : state.questions) {
                    if (q.timestamp >= ts && state.canSeeQuestion(me, q)) list.add(state.question(me, q, false));
                }
                reply(c, p, 200, list);
                return;
            }
            case "questions/ask": {
                State.Question q = new State.Question();
                q.id = state.newId("q");
                q.author = me.hash;
                q.content = str(p, "q");
                q.type = p.get("type") == null ? "text" : str(p, "type");
                q.subscribers.add(me.hash);
                state.questions.add(q);
                reply(c, p, 200, map("q_ref", str(p, "ref"), "q_id", q.id));
                for (State.User v : state.users.values()) {
                    if (v != me && isOnline(v.hash) && state.canSeeQuestion(v, q) && !Boolean.FALSE.equals(v.questionSettings.get("friends"))) {
                        push(v.hash, "questions", "get", null, Collections.singletonList(state.question(v, q, true)));
                    }
                }
                return;
            }
            case "questions/contributions": {
                State.Question q = state.question(str(p, "q_id"));
                if (q == null || !state.canSeeQuestion(me, q)) {
                    reply(c, p, 404, null);
                    return;
                }
                q.viewers.add(me.hash);
                long ts = p.get("ts") instanceof Number ? ((Number) p.get("ts")).longValue() : 0;
                List<Object> list = new ArrayList<>();
                for (State.Contribution k : state.contributions) {
                    if (k.questionId.equals(q.id) && k.timestamp >= ts) list.add(state.contribution(k));
                }
                reply(c, p, 200, list);
                return;
            }
            case "questions/contribute": {
                State.Question q = state.question(str(p, "q_id"));
                if (q == null || !state.canSeeQuestion(me, q)) {
                    reply(c, p, 404, null);
                    return;
                }
                State.Contribution k = new State.Contribution();
                k.id = state.newId("c");
                k.questionId = q.id;
                k.author = me.hash;
                k.content = str(p, "content");
                k.type = p.get("type") == null ? "text" : str(p, "type");
                state.contributions.add(k);
                reply(c, p, 200, map("q_id", q.id, "c_id", k.id, "c_ref", str(p, "ref")));
                for (String h : q.subscribers) {
                    State.User v = state.user(h);
                    // Each subscriber's own setting: the asker's "asked", a contributor's "answered", else "fav".
                    boolean answered = false;
                    for (State.Contribution x : state.contributions) answered |= x != k && x.questionId.equals(q.id) && x.author.equals(h);
                    String key = h.equals(q.author) ? "asked" : answered ? "answered" : "fav";
                    if (v != me && v != null && !Boolean.FALSE.equals(v.questionSettings.get(key))) {
                        push(h, "questions", "contribution_alert", null, Collections.singletonList(state.contribution(k)));
                    }
                }
                q.subscribers.add(me.hash);
                return;
            }
            case "questions/subscribed": {
                // Sent for Action.SUBSCRIBE; an echo would not parse on the client, so no reply.
                State.Question q = state.question(str(p, "q_id"));
                if (q != null) {
                    if (truthy(p.get("subscribe"))) q.subscribers.add(me.hash); else q.subscribers.remove(me.hash);
                }
                return;
            }
            case "questions/flag": {
                State.Question q = state.question(str(p, "q_id"));
                if (q != null) q.flags.add(me.hash);
                reply(c, p, q == null ? 404 : 200, null);
                return;
            }
            case "questions/delete": {
                State.Question q = state.question(str(p, "q_id"));
                boolean mine = q != null && q.author.equals(me.hash);
                if (mine) q.deleted = true;
                reply(c, p, mine ? 200 : 404, null);
                return;
            }
            case "questions/settings": {
                for (String k : new String[]{"asked", "fav", "friends", "answered"}) {
                    if (p.get(k) instanceof Boolean) me.questionSettings.put(k, (Boolean) p.get(k));
                }
                reply(c, p, 200, null);
                return;
            }
            default:
                reply(c, p, 404, null);
        }
    }

    /**
     * After an accepted Beep request, a hookup_intro message in the pair's chat: stored as from the
     * target to the requester, and pushed to the target as from the requester, so each side's
     * client takes it as the other's.
     */
    private void introduce(State.User from, State.User to) {
        Map<String, Object> content = map("to", map("name", to.name, "phone", State.num(to.hash), "picture", to.picture),
                "from", map("name", from.name, "phone", State.num(from.hash), "picture", from.picture));
        State.Message m = new State.Message();
        m.type = "hookup_intro";
        try {
            m.content = JSON.writeValueAsString(content);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // A refused delivery, such as one blocked by the requester, stops here, so neither side
        // gets the intro.
        if (deliver(to, from.hash, m) != 200) return;
        Map<String, Object> copy = state.liveMessage(m);
        copy.put("from", State.num(from.hash));
        copy.put("room_id", from.hash);
        push(to.hash, "message", "received", null, copy);
    }

    /** The body of the message/send packet that acknowledges a hookup/send. */
    private static Map<String, Object> hookupAck(State.Hookup h) {
        return map("message_id", h.messageId, "from_user", State.num(h.from), "to_user", State.num(h.to),
                "common", State.num(h.via), "s_status", h.status);
    }

    private Map<String, Object> likePush(State.Photo ph, State.User liker) {
        return map("file_id", ph.id, "user_hashed_phone", State.num(liker.hash), "username", liker.name,
                "user_img", liker.picture, "status", ph.likes.get(liker.hash), "timestamp", ph.likeTimes.get(liker.hash));
    }

    /**
     * Stores a message from sender to the room's user and pushes it when they are online.
     * 207 = no such user, 206 = the recipient blocked the sender, 205 = no relation between them.
     */
    private int deliver(State.User sender, String roomId, State.Message m) {
        State.User to = state.member(roomId);
        if (to == null || to == sender) return 207;
        if (to.blocked.contains(sender.hash)) return 206;
        if (!"hookup".equals(m.type) && !state.related(sender, to)) return 205;
        if (m.id == null) m.id = state.newId("m");
        m.from = sender.hash;
        m.to = to.hash;
        state.messages.add(m);
        push(to.hash, "message", "received", null, state.liveMessage(m));
        return 200;
    }

    // ---- HTTP ----

    synchronized boolean activate(String code, String phone) {
        for (State.User u : state.users.values()) {
            // The first user whose phone and code both match is marked activated and verified.
            if (u.phone != null && u.phone.equals(phone) && u.code != null && u.code.equals(code)) {
                u.activated = u.verified = true;
                return true;
            }
        }
        return false;
    }

    /** POST /upload; returns the JSON reply, or null when the uploader is unknown or may not send. */
    synchronized Map<String, Object> upload(String hash, String type, String ref, String roomId, byte[] bytes) {
        State.User u = state.member(hash);
        if (u == null) return null;
        State.Photo ph = new State.Photo();
        // The id ends in .jpg, and ChatServer serves these bytes for a GET whose last path segment
        // is this id.
        ph.id = state.newId("f") + ".jpg";
        ph.owner = u.hash;
        ph.kind = type;
        ph.bytes = bytes;
        if ("chat".equals(type)) {
            State.Message m = new State.Message();
            m.type = "photo";
            m.content = "";
            m.fileId = ph.id;
            m.ref = ref;
            // A chat photo is kept only if its message was delivered. Otherwise null makes
            // ChatServer answer 403.
            if (deliver(u, roomId, m) != 200) return null;
            state.photos.put(ph.id, ph);
            return map("id", ph.id, "msg_id", m.id);
        }
        state.photos.put(ph.id, ph);
        if ("profile".equals(type)) u.picture = ph.id; else u.photos.add(ph.id);
        return map("id", ph.id);
    }

    synchronized byte[] image(String id) {
        State.Photo ph = state.photos.get(id);
        return ph == null ? null : ph.bytes;
    }
}
