/*
 * Checks how the app, signed up as B, learns of peer A's chat messages and questions. In the
 * foreground it shows an in-app banner, and tapping the banner opens the chat or the question. In
 * the background it posts a system notification whose intent targets MainActivity, which then
 * opens the same screen. Each test first calls friends() to sign both users up and make them
 * mutual friends. tearDown closes the peer and forgets the app's singletons, so the next test
 * starts as a fresh install. The banner and notified helpers poll through Harness.waitUntil, which
 * also runs the main looper.
 */
package com.calbevex.hookup;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.calbevex.hookup.activities.ChatActivity;
import com.calbevex.hookup.activities.MainActivity;
import com.calbevex.hookup.activities.QuestionChatActivity;
import com.calbevex.hookup.app.UserSettings;
import com.calbevex.hookup.app.db.QuestionManger;
import com.calbevex.hookup.models.Question;
import com.calbevex.hookup.util.Foreground;
import com.calbevex.hookup.websocket.WebSocketManager;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.calbevex.hookup.Harness.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * B (the app) is told of A's message and of A's questions by an in-app banner in the
 * foreground and by a system notification in the background; both lead to the chat or question.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsJobTest {

    /**
     * Kept in a field so tearDown can close A's socket even when a test fails part way; it stays
     * null if signUp never returned.
     */
    private Harness.Peer a;
    private MainActivity main;

    @After
    public void tearDown() throws Exception {
        if (a != null) {
            a.close();
        }
        // Runs after every test, failed or not; otherwise the next test would find this test's
        // settings, database and socket.
        Harness.reset();
    }

    @Test
    public void messageInAnotherScreenShowsBannerThatOpensTheChat() throws Exception {
        friends();
        send("Hello Bob");
        TextView text = banner("Hello Bob");
        ((View) text.getParent().getParent()).performClick();
        // For a one-to-one chat the session id is the peer's hashed phone as text, e.g. hash 123
        // gives "123".
        assertEquals("" + a.hash, Harness.nextStarted(ChatActivity.class).getStringExtra("session_id"));
    }

    @Test
    public void messageInBackgroundShowsNotificationThatOpensTheChatThroughMain() throws Exception {
        friends();
        toBackground();
        send("Are you there?");
        Intent intent = notified("Are you there?");
        // The "t" extra marks what the notification is about: "c" for a chat here, "q" for a
        // question below.
        assertEquals("c", intent.getStringExtra("t"));
        // The main screen is still there: the tap brings it back with the new intent.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, intent);
        assertEquals("" + a.hash, Harness.nextStarted(ChatActivity.class).getStringExtra("session_id"));
    }

    @Test
    public void answerInAnotherScreenShowsBannerThatOpensTheQuestion() throws Exception {
        friends();
        Question question = QuestionManger.getInstance().createQuestion("Coffee or tea?");
        WebSocketManager.getInstance().askQuestion(question);
        // The question counts as acknowledged once a question id is set on the record found again
        // by its local ref.
        waitUntil("the question acked", () -> QuestionManger.getInstance().findByRef(question.getQuestionRef()).getQuestionId() != null);
        String qid = QuestionManger.getInstance().findByRef(question.getQuestionRef()).getQuestionId();
        // A answers the question by its id with the content "Tea", which the banner is then
        // expected to show.
        a.request("questions", "contribute", "content", "Tea", "q_id", qid, "ref", "tea", "type", "text");
        TextView text = banner("Tea");
        ((View) text.getParent().getParent()).performClick();
        // The "id" extra is the question's local id; -1 is the fallback when the extra is absent.
        // It is boxed to Long so assertEquals compares it as an object with getId().
        assertEquals(question.getId(), (Long) Harness.nextStarted(QuestionChatActivity.class).getLongExtra("id", -1));
    }

    @Test
    public void newQuestionInBackgroundShowsNotificationThatOpensTheQuestionThroughMain() throws Exception {
        friends();
        toBackground();
        // The reply to questions/ask carries the q_id that the app later uses to look the question
        // up.
        String qid = (String) a.body(a.request("questions", "ask", "q", "Beach or hills?", "ref", "beach", "type", "text")).get("q_id");
        Intent intent = notified("Beach or hills?");
        assertEquals("q", intent.getStringExtra("t"));
        // After the app was closed, the tap starts the main screen afresh.
        Robolectric.buildActivity(MainActivity.class, intent).setup();
        Question question = QuestionManger.getInstance().findByQuestionId(qid);
        assertEquals(question.getId(), (Long) Harness.nextStarted(QuestionChatActivity.class).getLongExtra("id", -1));
    }

    /** A on the wire and B (the app, on its main screen) have each other in their address books. */
    private void friends() throws Exception {
        a = Harness.Peer.signUp("Alice");
        main = Harness.signUpApp("Bob", "+44" + a.phone);
        // B's address book holds "+44" plus A's number, so syncing lists A for B; A then pushes
        // B's hashed phone, and the wait holds until the app marks A as a mutual friend.
        main.syncContacts();
        Map<String, Object> b = new HashMap<>();
        b.put("name", "Bob");
        b.put("phone", "" + UserSettings.getInstance().getHashedPhone());
        a.request("contacts", "push", "contacts", Collections.singletonList(b));
        Harness.waitForMutualFriend(a);
    }

    private void send(String content) throws Exception {
        // The room id of a chat addressed to B is B's hashed phone; the nanoTime ref keeps two
        // sends within one test from sharing a ref.
        a.request("message", "send", "content", content, "room_id", "" + UserSettings.getInstance().getHashedPhone(),
                "ref", "r" + System.nanoTime(), "room_type", "CHAT", "type", "text");
    }

    /** Waits for the in-app banner with that text on the main screen. */
    private TextView banner(String text) {
        final TextView[] found = new TextView[1];
        // The lambda stores into a one-element array because it cannot assign a local. It keeps
        // polling while the banner view is absent or still shows older text.
        waitUntil("banner " + text, () -> (found[0] = (TextView) main.findViewById(R.id.in_app_notification_text)) != null
                && found[0].getText().toString().contains(text));
        return found[0];
    }

    /** Stops the main screen and every other screen the sign-up left started, as leaving the app does. */
    private void toBackground() {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(main);
        // Calls onActivityStopped once per pass for screens the sign-up left counted as started,
        // until Foreground reports the app is no longer in front.
        while (Foreground.get().isForeground()) {
            Foreground.get().onActivityStopped(main);
        }
    }

    /** Waits for a system notification with that text and returns the intent it opens. */
    private Intent notified(String text) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        final Notification[] found = new Notification[1];
        waitUntil("notification " + text, () -> {
            List<Notification> all = shadowOf(manager).getAllNotifications();
            for (Notification n : all) {
                // String.valueOf turns a missing text extra into "null" instead of throwing; when
                // several notifications match, the last one found is kept.
                if (String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).contains(text)) {
                    found[0] = n;
                }
            }
            return found[0] != null;
        });
        // The saved intent is the one the notification's PendingIntent would fire on a tap.
        Intent intent = shadowOf(found[0].contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // In the background the main screen must hold no banner view, so a notification was the
        // only way B was told.
        assertTrue(main.findViewById(R.id.in_app_notification_text) == null);
        return intent;
    }
}
