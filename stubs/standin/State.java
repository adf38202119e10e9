// Stands in for the app's chat server: the in-memory state of the stand-in server (users, their
// address books and relations, messages, hookups, intros, photos, questions) and the JSON objects
// the client reads, built from that state. Users are keyed by the x-app-hashed-phone header value.
package standin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class State {

    static class User {
        final String hash;
        String userId, phone, countryCode, country, name, email, gender, ageRange, status, picture;
        String code, requestCode, accessToken, pushToken;
        // activated: has ever verified a code (visible to others); verified: the current code.
        boolean activated, verified;
        long created = now();
        final List<String> photos = new ArrayList<>();
        final Map<String, String> contacts = new LinkedHashMap<>();
        final Set<String> blocked = new HashSet<>(), noHookup = new HashSet<>(), lucky = new HashSet<>();
        final Map<String, String> statuses = new LinkedHashMap<>();
        final Map<String, Boolean> questionSettings = new LinkedHashMap<>();

        User(String hash) {
            this.hash = hash;
        }
    }

    static class Message {
        String id, from, to, type, content, fileId, ref, common;
        long timestamp = now();
        boolean delivered, acked;
    }

    static class Hookup {
        // via: the "friend" the sender's client named (its BEEP_ROOM when the server picks the
        // common friend); the sender and target are told it as "common", which is what their
        // clients stored the request under.
        String messageId, ref, from, to, common, via, status = "init";
        long timestamp = now();
    }

    static class Intro {
        String from, to;
        int status = 1;
        long timestamp = now();
    }

    static class Photo {
        String id, owner, kind;
        byte[] bytes;
        long timestamp = now();
        final Map<String, Integer> likes = new LinkedHashMap<>();
        final Map<String, Long> likeTimes = new LinkedHashMap<>();
    }

    static class Question {
        String id, author, content, type;
        long timestamp = now();
        boolean deleted;
        final Set<String> subscribers = new LinkedHashSet<>(), viewers = new HashSet<>(), flags = new HashSet<>();
    }

    static class Contribution {
        String id, questionId, author, content, type, fileId;
        long timestamp = now();
    }

    final Map<String, User> users = new LinkedHashMap<>();
    final List<Message> messages = new ArrayList<>();
    final List<Hookup> hookups = new ArrayList<>();
    final List<Intro> intros = new ArrayList<>();
    final Map<String, Photo> photos = new LinkedHashMap<>();
    final List<Question> questions = new ArrayList<>();
    final List<Contribution> contributions = new ArrayList<>();
    private long seq;
    // The client's ChatSessionType.CHAT string, learned from message/send.
    String chatRoomType = "chat";

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    String newId(String prefix) {
        return prefix + Long.toString(now(), 36) + (++seq);
    }

    User user(String hash) {
        return hash == null ? null : users.get(hash);
    }

    /** A user others can see: registered and activated. */
    User member(String hash) {
        User u = user(hash);
        return u != null && u.activated ? u : null;
    }

    static Long num(String hash) {
        try {
            return Long.parseLong(hash);
        } catch (Exception e) {
            return null;
        }
    }

    static boolean has(User a, User b) {
        return a.contacts.containsKey(b.hash);
    }

    static boolean mutual(User a, User b) {
        return a != b && has(a, b) && has(b, a);
    }

    /** ContactManager's FRIEND_TYPE_* from the viewer's side. */
    static int friendType(User viewer, User v) {
        if (v.blocked.contains(viewer.hash)) return 7;
        if (mutual(viewer, v)) return viewer.noHookup.contains(v.hash) ? 5 : 3;
        if (has(viewer, v) || has(v, viewer)) return 1;
        return 9;
    }

    /** 1 = the viewer feels lucky about v, 3 = both do; the other side's wish stays hidden. */
    static int luck(User viewer, User v) {
        if (!viewer.lucky.contains(v.hash)) return 0;
        return v.lucky.contains(viewer.hash) ? 3 : 1;
    }

    List<User> friends(User u) {
        List<User> list = new ArrayList<>();
        for (User v : users.values()) {
            if (v.activated && mutual(u, v)) list.add(v);
        }
        return list;
    }

    /** Users in u's address book who use the app: the contacts/friends list. */
    List<User> contactsOnApp(User u) {
        List<User> list = new ArrayList<>();
        for (String h : u.contacts.keySet()) {
            User v = member(h);
            if (v != null && v != u) list.add(v);
        }
        return list;
    }

    /** A mutual friend of both through whom they may be introduced, or null. */
    User commonFriend(User a, User b) {
        for (User f : friends(a)) {
            if (f != b && mutual(f, b) && !f.noHookup.contains(b.hash) && !f.noHookup.contains(a.hash)) return f;
        }
        return null;
    }

    boolean related(User a, User b) {
        if (friendType(a, b) != 9) return true;
        for (Hookup h : hookups) {
            if ("accepted".equals(h.status) && (h.from.equals(a.hash) && h.to.equals(b.hash) || h.from.equals(b.hash) && h.to.equals(a.hash))) return true;
        }
        return false;
    }

    boolean canSeeQuestion(User viewer, Question q) {
        User author = user(q.author);
        if (q.deleted || author == null || q.flags.contains(viewer.hash)) return false;
        if (author == viewer) return true;
        if (author.blocked.contains(viewer.hash) || viewer.blocked.contains(author.hash)) return false;
        if (mutual(viewer, author)) return true;
        for (User f : friends(viewer)) {
            if (mutual(f, author)) return true;
        }
        return false;
    }

    Question question(String id) {
        for (Question q : questions) {
            if (q.id.equals(id) && !q.deleted) return q;
        }
        return null;
    }

    List<Map<String, Object>> photoList(User u) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (String id : u.photos) {
            Photo p = photos.get(id);
            if (p != null) list.add(photo(p));
        }
        return list;
    }

    static int likeCount(Photo p) {
        int n = 0;
        for (Integer v : p.likes.values()) n += v != null && v == 1 ? 1 : 0;
        return n;
    }

    Map<String, Object> photo(Photo p) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("file_id", p.id);
        m.put("total_likes", likeCount(p));
        m.put("total_favs", 0);
        m.put("timestamp", p.timestamp);
        return m;
    }

    /** The Profile object of contacts/friends, contacts/push and contacts/info. */
    Map<String, Object> profile(User viewer, User v) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("hashed_phone", num(v.hash));
        m.put("user_id", v.userId);
        if (v.name != null) m.put("user_name", v.name);
        if (v.gender != null) m.put("gender", v.gender);
        if (v.country != null) m.put("country", v.country);
        if (v.status != null) m.put("status_id", v.status);
        m.put("blocked", viewer.blocked.contains(v.hash));
        m.put("friend_type", friendType(viewer, v));
        m.put("luck", luck(viewer, v));
        m.put("allow_hookups", !v.noHookup.contains(viewer.hash));
        m.put("total_contacts", v.contacts.size());
        m.put("total_friends", friends(v).size());
        m.put("timestamp", v.created);
        if (v.picture != null) m.put("profile_picture_file", v.picture);
        m.put("photos", photoList(v));
        return m;
    }

    List<Map<String, Object>> friendList(User u) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (User v : contactsOnApp(u)) list.add(profile(u, v));
        return list;
    }

    /** One entry of contacts/friend_friends: ff as a friend of f, seen by viewer. */
    Map<String, Object> friendFriend(User viewer, User f, User ff) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("hashed_phone", num(ff.hash));
        if (ff.name != null) m.put("user_name", ff.name);
        if (ff.gender != null) m.put("gender", ff.gender);
        if (ff.status != null) m.put("status_id", ff.status);
        if (ff.picture != null) m.put("profile_picture_file", ff.picture);
        m.put("photos", photoList(ff));
        m.put("total_friends", friends(ff).size());
        m.put("friend_type", friendType(f, ff));
        m.put("allow_hookups", !f.noHookup.contains(ff.hash) && !ff.blocked.contains(viewer.hash));
        m.put("blocked", viewer.blocked.contains(ff.hash) || ff.blocked.contains(viewer.hash));
        return m;
    }

    Map<String, Object> me(User u) {
        Map<String, Object> m = new LinkedHashMap<>();
        if (u.email != null) m.put("email", u.email);
        if (u.gender != null) m.put("gender", u.gender);
        if (u.ageRange != null) m.put("age_range", u.ageRange);
        if (u.name != null) m.put("user_name", u.name);
        if (u.country != null) m.put("country", u.country);
        m.put("phone", u.phone);
        m.put("user_id", u.userId);
        if (u.picture != null) m.put("profile_picture_file", u.picture);
        if (u.status != null) m.put("status_id", u.status);
        m.put("hashed_phone", num(u.hash));
        m.put("total_friends", friends(u).size());
        m.put("total_contacts", u.contacts.size());
        m.put("photos", photoList(u));
        return m;
    }

    Map<String, Object> intro(Intro i) {
        User from = user(i.from), to = user(i.to);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("from_user_hashed_phone", num(i.from));
        m.put("to_user_hashed_phone", num(i.to));
        m.put("from_user_id", from.userId);
        m.put("to_user_id", to.userId);
        if (from.name != null) m.put("username", from.name);
        if (from.picture != null) m.put("user_img", from.picture);
        m.put("timestamp", i.timestamp);
        m.put("status", i.status);
        return m;
    }

    /** A hookup/get item; the common friend sees itself as the common contact. */
    Map<String, Object> hookup(User viewer, Hookup h) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("from_user_hashed_phone", num(h.from));
        m.put("to_user_hashed_phone", num(h.to));
        m.put("common_contact_hashed_phone", num(viewer.hash.equals(h.common) ? h.common : h.via));
        m.put("message_id", h.messageId);
        m.put("status", h.status);
        m.put("timestamp", h.timestamp);
        return m;
    }

    /** A message the sender already sent under this ref (a resend after a lost ack). */
    Message sentBefore(String from, String ref) {
        for (Message m : messages) {
            if (ref != null && m.from.equals(from) && ref.equals(m.ref)) return m;
        }
        return null;
    }

    Hookup hookupOf(String messageId) {
        for (Hookup h : hookups) {
            if (h.messageId.equals(messageId)) return h;
        }
        return null;
    }

    private void putHookupFields(Map<String, Object> m, Message msg) {
        Hookup h = hookupOf(msg.id);
        if (h != null) {
            m.put("from_user", num(h.from));
            m.put("to_user", num(h.to));
            m.put("common", num(h.via));
            m.put("s_status", h.status);
        }
    }

    /** message/received body: the room is the sender, as the receiver sees it. */
    Map<String, Object> liveMessage(Message msg) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("from", num(msg.from));
        m.put("type", msg.type);
        m.put("room_type", chatRoomType);
        m.put("room_id", msg.from);
        m.put("message_id", msg.id);
        m.put("content", msg.content);
        if (msg.fileId != null) m.put("file_id", msg.fileId);
        m.put("ref", msg.ref);
        m.put("timestamp", msg.timestamp);
        if ("hookup".equals(msg.type)) {
            m.put("friend", num(msg.common));
            putHookupFields(m, msg);
        }
        return m;
    }

    /** message/get item: other key names, and the room is the other party from the viewer's side. */
    Map<String, Object> historyMessage(User viewer, Message msg) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("message_id", msg.id);
        m.put("sender_hashed_phone", num(msg.from));
        m.put("room_id", viewer.hash.equals(msg.from) ? msg.to : msg.from);
        m.put("message_type", msg.type);
        m.put("content", msg.content);
        if (msg.fileId != null) m.put("message_file_id", msg.fileId);
        m.put("timestamp", msg.timestamp);
        m.put("message_ref", msg.ref);
        if ("hookup".equals(msg.type)) putHookupFields(m, msg);
        return m;
    }

    Map<String, Object> question(User viewer, Question q, boolean alert) {
        User author = user(q.author);
        int answers = 0;
        for (Contribution c : contributions) answers += c.questionId.equals(q.id) ? 1 : 0;
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("question_id", q.id);
        m.put("content", q.content);
        m.put("question_type", q.type);
        m.put("user_hashed_phone", num(q.author));
        m.put("timestamp", q.timestamp);
        m.put("total_likes", q.subscribers.size());
        m.put("total_views", q.viewers.size());
        m.put("total_answers", answers);
        if (author.picture != null) m.put("img", author.picture);
        if (author.name != null) m.put("username", author.name);
        m.put("alert", alert);
        return m;
    }

    Map<String, Object> contribution(Contribution c) {
        User author = user(c.author);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("question_id", c.questionId);
        m.put("id", c.id);
        m.put("user_hashed_phone", num(c.author));
        m.put("content", c.content);
        m.put("content_type", c.type);
        if (c.fileId != null) m.put("file_id", c.fileId);
        m.put("timestamp", c.timestamp);
        if (author.name != null) m.put("username", author.name);
        if (author.picture != null) m.put("img", author.picture);
        m.put("flagged", 0);
        return m;
    }
}
