/*
 * Drives the app's chat screens under Robolectric against a peer B that talks to the server
 * directly, checking both what B receives and what the app's list rows show. Most tests first call
 * friends, which signs up B and the app's user, makes them mutual friends and stores B, the
 * MainActivity and the user's hashed phone in fields. A ChatActivity is then opened either from
 * the contact profile or from the Messages tab. rows flattens each chat row into its texts joined
 * by "|", which the assertions match by prefix or substring. tearDown resets the harness after
 * every test.
 */
package com.calbevex.hookup;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calbevex.hookup.activities.ChatActivity;
import com.calbevex.hookup.activities.ChatPhotoViewActivity;
import com.calbevex.hookup.activities.ContactProfileActivity;
import com.calbevex.hookup.activities.MainActivity;
import com.calbevex.hookup.app.UserSettings;
import com.calbevex.hookup.app.db.ChatManager;
import com.calbevex.hookup.app.db.ContactManager;
import com.calbevex.hookup.models.ChatMessage;
import com.calbevex.hookup.util.AppUtilities;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * 1:1 chat between the app's user A and a peer B on the stand-in server: texts,
 * typing, delivery, unread counts, photos, messages sent while offline and history on login.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatJobTest {
    /**
     * Set by friends or by the test itself; JUnit builds a new instance for each test, so no
     * values carry over.
     */
    private Harness.Peer b;
    private MainActivity main;
    private long a;

    @After
    public void tearDown() throws Exception {
        Harness.reset();
    }

    @Test
    public void textsInOrderTypingAndAnswer() throws Exception {
        ChatActivity chat = openChatFromProfile(friends());

        // An empty text is sent first; the later checks for exactly three rows and three messages
        // at B show that it produced neither.
        typeAndSend(chat, "");
        typeAndSend(chat, "one");
        // The typing alert must arrive after the first text, and its room is the user's hashed
        // phone as a string.
        Map<String, Object> typing = b.await("alert", "typing");
        assertEquals("" + a, b.body(typing).get("room"));
        assertEquals(true, b.body(typing).get("start"));
        typeAndSend(chat, "two");
        typeAndSend(chat, "three");
        // B must receive the texts in the order they were typed, each addressed to the user's
        // room.
        for (String text : new String[]{"one", "two", "three"}) {
            Map<String, Object> got = b.body(b.await("message", "received"));
            assertEquals(text, got.get("content"));
            assertEquals("" + a, got.get("room_id"));
        }
        // Row 2 showing Sent means the last text was acknowledged; the earlier rows are checked by
        // prefix only.
        Harness.waitUntil("three sent", () -> rows(chat).size() == 3 && rows(chat).get(2).contains("Sent"));
        assertTrue(rows(chat).get(0).startsWith("one"));

        b.send("alert", "typing", "room", "" + a, "start", true);
        // The status line follows B's typing alerts: it shows typing... while B types and goes
        // back to online once B stops.
        Harness.waitUntil("typing shown", () -> "typing...".equals(onlineStatus(chat)));
        b.send("alert", "typing", "room", "" + a, "start", false);
        Harness.waitUntil("online shown", () -> onlineStatus(chat).startsWith("online"));

        Thread.sleep(1000); // the server's times are whole seconds: the answer must come a second later to sort last
        peerSends("hello Alice");
        Harness.waitUntil("the answer", () -> rows(chat).size() == 4);
        assertTrue(rows(chat).get(3).startsWith("hello Alice"));
        // The first two rows are put into the failure message, so a failure shows the order the
        // rows ended up in.
        assertTrue(rows(chat).get(0) + rows(chat).get(1), rows(chat).get(1).startsWith("two"));
    }

    @Test
    public void deliveryUnreadCountAndMessagesTab() throws Exception {
        friends();
        Locale.setDefault(new Locale("tr", "TR")); // a phone in Turkish, whose upper case of the i in "received" is İ
        // A message in a room type that the app keeps no chat for is confirmed, not shown.
        Object group = b.body(b.request("message", "send", "content", "to the group", "room_id", "" + a,
                "ref", "r" + System.nanoTime(), "room_type", "group", "type", "text")).get("message_id");
        // The group message's delivered alert is awaited before the chat texts are sent, so the
        // session row's count of 3 below covers only those texts.
        b.await("alert", "delivered", p -> group.equals(b.body(p).get("message_id")));
        List<String> ids = new ArrayList<>();
        for (String text : new String[]{"hi", "are you there?", "call me"}) {
            ids.add(peerSends(text));
        }
        // Each text must be confirmed as delivered by the app before the badge is checked.
        for (String id : ids) {
            b.await("alert", "delivered", p -> id.equals(b.body(p).get("message_id")));
        }
        // The tab strip's third child is the chat tab; its drawable switching to chat_inactive_1
        // is how the unread state is read.
        ImageView chatTab = (ImageView) ((ViewGroup) main.findViewById(R.id.tabs_strip)).getChildAt(2);
        Harness.waitUntil("the unread badge", () -> shadowOf(chatTab.getDrawable()).getCreatedFromResId() == R.drawable.chat_inactive_1);

        chatTab.performClick();
        ListView sessions = (ListView) main.findViewById(R.id.messages_list_view);
        Harness.waitUntil("the session row", () -> sessions.getAdapter().getCount() == 1);
        String row = Harness.texts(sessions.getAdapter().getView(0, null, sessions));
        // The row starts with the contact's shown name and B's number, then the last message, and
        // it ends with the unread count of 3.
        assertTrue(row, row.startsWith("Contact +44" + b.phone + "|call me|"));
        assertTrue(row, row.endsWith("|3"));

        sessions.performItemClick(null, 0, 0);
        // Tapping the session row must start ChatActivity, which is then built from that intent
        // and must show all three texts.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, Harness.nextStarted(ChatActivity.class)).setup().get();
        assertEquals(3, rows(chat).size());

        typeAndSend(chat, "yes");
        Map<String, Object> got = b.body(b.await("message", "received"));
        // B reports the message as delivered, using the message id it received as alert_id.
        b.send("alert", "received", "alert_type", "message", "delivered", true, "alert_id", got.get("message_id"));
        Harness.waitUntil("delivered shown", () -> rows(chat).get(3).contains("Delivered"));
        // After the chat is read, the tab drawable is back to chat_active, so the unread state is
        // gone.
        assertEquals(R.drawable.chat_active, shadowOf(chatTab.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void photoFromGalleryBothWaysAndFullScreen() throws Exception {
        ChatActivity chat = openChatFromProfile(friends());
        // An older message in the store, so the photos' row ids are past the small Long cache.
        ChatMessage older = ChatMessage.createTextMessage();
        // A fixed id and an early timestamp place this message first in the list, so the sent
        // photo becomes row 1 and B's answer row 2.
        older.setId(200L);
        older.setContent("earlier");
        older.setRoomId("" + b.hash);
        older.setRoomType("chat");
        older.setMine(0);
        older.setOut(0);
        older.setSent(1);
        older.setTimestamp(1000L);
        // The message joins the session the app already keeps for B's room.
        older.setChatSessionId(ChatManager.getInstance().sessionByRoomId("" + b.hash).getId());
        ChatManager.getInstance().addMessage(older);

        File picked = new File(RuntimeEnvironment.getApplication().getFilesDir(), "picked.png");
        Files.write(picked.toPath(), image(24));
        // The picked file reaches the chat as a gallery result carrying a file Uri, and B must
        // then receive a photo message.
        chat.onActivityResult(19, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Map<String, Object> got = b.body(b.await("message", "received"));
        assertEquals("photo", got.get("type"));
        String fileId = (String) got.get("file_id");
        Harness.waitUntil("the photo sent", () -> rows(chat).size() == 2 && rows(chat).get(1).contains("Sent"));
        // The media file the app stores under the photo's id must match, byte for byte, what the
        // server returns for its thumbnail Uri.
        assertArrayEquals(Files.readAllBytes(AppUtilities.getMediaFile(fileId).toPath()),
                get(AppUtilities.chatPhotoThumbUri(fileId).toString()));

        // B uploads its own photo as a chat upload, which the app then shows as a third row.
        String answer = upload(image(32));
        Harness.waitUntil("the answer photo", () -> rows(chat).size() == 3);
        // rows is called on each check so the row views are built; the wait ends once the answer's
        // media file exists locally.
        Harness.waitUntil("the answer loaded from the image server", () -> {
            rows(chat);
            return AppUtilities.mediaFileExists(answer);
        });

        ListView list = (ListView) chat.findViewById(R.id.chat_list_view);
        // Tapping row 2, B's photo, opens the viewer with both chat photos, positioned on the
        // second.
        list.performItemClick(null, 2, 2);
        ChatPhotoViewActivity viewer = Robolectric.buildActivity(ChatPhotoViewActivity.class,
                Harness.nextStarted(ChatPhotoViewActivity.class)).setup().get();
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.contact_profile_pictures);
        Harness.waitUntil("both photos", () -> pager.getAdapter().getCount() == 2);
        assertEquals(1, pager.getCurrentItem());

        // A double tap fits the photo; a later single tap leaves it fitted.
        ImageView photo = (ImageView) pager.getChildAt(0).findViewById(R.id.page_image);
        long t = SystemClock.uptimeMillis();
        // The two taps are 100 ms apart, from the first up to the second down, which makes a
        // double tap; the third tap comes 800 ms after the second and counts as a single tap.
        tap(photo, t, t + 50);
        tap(photo, t + 150, t + 200);
        assertEquals(ImageView.ScaleType.CENTER_INSIDE, photo.getScaleType());
        tap(photo, t + 1000, t + 1050);
        assertEquals(ImageView.ScaleType.CENTER_INSIDE, photo.getScaleType());
    }

    @Test
    public void chatOpenedForARoomWithoutSession() throws Exception {
        friends();
        // No message has passed yet, so no session exists for B's room when the chat is opened by
        // its hash.
        main.showChat("" + b.hash);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, Harness.nextStarted(ChatActivity.class)).setup().get();
        typeAndSend(chat, "hi");
        // The test expects the typed text to stay in the input after Send on a chat opened this
        // way.
        assertEquals("hi", ((EditText) chat.findViewById(R.id.chat_message_text)).getText().toString());

        // B goes offline; the status line must then be empty, and onlineStatus also gives an empty
        // string when the view is absent.
        b.send("contacts", "presence", "status", false);
        Harness.waitUntil("the friend away", () -> !ContactManager.getInstance().isOnline(b.hash));
        assertEquals("", onlineStatus(chat));
    }

    @Test
    public void sentWhileOfflineAndHistoryOnLogin() throws Exception {
        ChatActivity chat = openChatFromProfile(friends());
        typeAndSend(chat, "before");
        b.await("message", "received");
        Thread.sleep(1000); // the server's timestamps are in seconds

        Harness.whileOffline(b, () -> {
            peerSends("b1");
            peerSends("b2");
            typeAndSend(chat, "while away");
            // Inside the block the app's text must show Pending as row 1, and B's two texts sent
            // meanwhile are not yet shown.
            Harness.waitUntil("pending", () -> rows(chat).size() == 2 && rows(chat).get(1).startsWith("while away|Pending"));
        });
        // Once the app is back online, the queued text reaches B, and the history loaded on login
        // brings in B's texts before it.
        assertEquals("while away", b.body(b.await("message", "received")).get("content"));
        Harness.waitUntil("history and sent", () -> rows(chat).size() == 4 && rows(chat).get(3).contains("Sent"));
        // The final order is the first text, b1, b2, then the app's queued text, which sorts last.
        assertTrue(rows(chat).toString(), rows(chat).get(1).startsWith("b1|"));
        assertTrue(rows(chat).get(2).startsWith("b2|"));
        assertTrue(rows(chat).get(3).startsWith("while away|"));
    }

    /** B's and C's chats listed, C's last; B writes again, and C's row, tapped before the list shows that, opens C's chat. */
    @Test
    public void sessionRowTappedWhileTheListReloads() throws Exception {
        b = Harness.Peer.signUp("Bob");
        Harness.Peer c = Harness.Peer.signUp("Carol");
        // Two peers are signed up here instead of calling friends, because both must become mutual
        // friends of the app's user.
        main = Harness.signUpApp("Alice", "+44" + b.phone, "+44" + c.phone);
        a = UserSettings.getInstance().getHashedPhone();
        for (Harness.Peer peer : new Harness.Peer[]{b, c}) {
            peer.request("contacts", "push", "contacts", Collections.singletonList(Collections.singletonMap("phone", "" + a)));
            Harness.waitForMutualFriend(peer);
        }
        peerSends("hi");
        // The second sleep gives the message from C a later whole second than B's, so the sessions
        // list puts C's row first.
        Thread.sleep(1000); // the server's times are whole seconds
        c.request("message", "send", "content", "hey", "room_id", "" + a, "ref", "c1", "room_type", "chat", "type", "text");
        ((ViewGroup) main.findViewById(R.id.tabs_strip)).getChildAt(2).performClick();
        ListView sessions = (ListView) main.findViewById(R.id.messages_list_view);
        View progress = ((View) sessions.getParent()).findViewById(R.id.progress);
        // The progress view being gone marks the list as loaded, and C's message on row 0 shows
        // that the newest session sorts first.
        Harness.waitUntil("both rows, C's first", () -> sessions.getAdapter().getCount() == 2 && progress.getVisibility() == View.GONE
                && Harness.texts(sessions.getAdapter().getView(0, null, sessions)).contains("|hey|"));

        Thread.sleep(1000);
        // B writes again and the tap below happens while progress is visible, before the reload
        // has reordered the rows.
        Harness.loadBehindScreen(() -> peerSends("again"), "the reload", () -> progress.getVisibility() == View.VISIBLE);
        sessions.performItemClick(null, 0, 0);
        // The tapped row must still open C's chat: the started intent carries C's hash as
        // session_id.
        assertEquals("" + c.hash, Harness.nextStarted(ChatActivity.class).getStringExtra("session_id"));
    }

    /** B signs up, A signs up with B in the address book, and B adds A: mutual friends. */
    private long friends() throws Exception {
        b = Harness.Peer.signUp("Bob");
        main = Harness.signUpApp("Alice", "+44" + b.phone);
        a = UserSettings.getInstance().getHashedPhone();
        // B pushes the user's hash as its contact, and waitForMutualFriend then waits until the
        // friendship holds.
        b.request("contacts", "push", "contacts", Collections.singletonList(Collections.singletonMap("phone", "" + a)));
        Harness.waitForMutualFriend(b);
        return b.hash;
    }

    /** The friend's profile, then its Chat button. */
    private ChatActivity openChatFromProfile(long friend) {
        Intent intent = new Intent(main, ContactProfileActivity.class).putExtra("id", friend);
        ContactProfileActivity profile = Robolectric.buildActivity(ContactProfileActivity.class, intent).setup().get();
        View chatButton = profile.findViewById(R.id.contact_profile_chat);
        // The Chat button only becomes visible once the profile has loaded, so the click waits for
        // it.
        Harness.waitUntil("the chat button", () -> chatButton.getVisibility() == View.VISIBLE);
        chatButton.performClick();
        return Robolectric.buildActivity(ChatActivity.class, Harness.nextStarted(ChatActivity.class)).setup().get();
    }

    private static void tap(View view, long down, long up) {
        // Down uses the same time for downTime and eventTime; up keeps that downTime with its own
        // eventTime at the same point, so the pair forms one tap.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    private static void typeAndSend(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.chat_message_text)).setText(text);
        // Clicking Send takes whatever is in the input, including an empty string.
        chat.findViewById(R.id.chat_send_button).performClick();
    }

    /** B sends A a text as the app does; returns the message id. */
    private String peerSends(String text) throws Exception {
        // nanoTime makes each ref unique, room_id is the user's hashed phone, and the reply must
        // carry status 200.
        Map<String, Object> reply = b.request("message", "send", "content", text, "room_id", "" + a,
                "ref", "r" + System.nanoTime(), "room_type", "chat", "type", "text");
        assertEquals(200, reply.get("status"));
        return (String) b.body(reply).get("message_id");
    }

    /** The chat's rows as the list shows them: each row's texts joined by "|". */
    private static List<String> rows(ChatActivity chat) {
        ListView list = (ListView) chat.findViewById(R.id.chat_list_view);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row view is built fresh from the adapter with no convertView, so it reflects
            // the current data.
            rows.add(Harness.texts(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }


    private static String onlineStatus(ChatActivity chat) {
        TextView status = (TextView) chat.getWindow().getDecorView().findViewById(R.id.chat_online_status);
        // The status view is looked up from the decor view; if it is absent, the status reads as
        // empty.
        return status == null ? "" : status.getText().toString();
    }

    private static byte[] image(int size) throws Exception {
        // A square RGB image with one red pixel, encoded as PNG; the two photos use different
        // sizes, so their bytes differ.
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        image.setRGB(1, 1, 0xff0000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static byte[] get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /** B sends A a chat photo as the app does: POST /upload as chat; returns the file id. */
    private String upload(byte[] bytes) throws Exception {
        // The headers give the file name, the chat upload type and the user's room; a fresh ref is
        // sent each time.
        return b.upload(bytes, "x-filename", "myfile.jpg", "x-upload-type", "chat",
                "ref", "r" + System.nanoTime(), "x-room-id", "" + a);
    }
}
