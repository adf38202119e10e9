/*
 * Tests the 21 Questions feature between the app's user and one or two peers that talk to the
 * server directly. friends() signs up a peer and the app and makes them mutual friends, and
 * openQuestions opens QuestionsActivity through the main screen's questions button. Helpers then
 * compose and post questions, answer in a chat, switch tabs and pick actions from the long-press
 * menu. Results are read back by rendering each list row through its adapter into "|"-joined text,
 * and by packets the peer receives. Tab fragments are found either by reflection on
 * QuestionsActivity's fields or by the tag the pager gives them. The fields are set by friends()
 * or directly by a test before any instance helper uses them.
 */
package com.calbevex.hookup;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calbevex.hookup.activities.ContactProfileActivity;
import com.calbevex.hookup.activities.MainActivity;
import com.calbevex.hookup.activities.NewQuestionActivity;
import com.calbevex.hookup.activities.QuestionChatActivity;
import com.calbevex.hookup.activities.QuestionsActivity;
import com.calbevex.hookup.activities.UserProfileActivity;
import com.calbevex.hookup.app.UserSettings;
import com.calbevex.hookup.app.db.QuestionManger;
import com.calbevex.hookup.util.AppUtilities;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * 21 Questions between two friends, the app's user and a peer on the stand-in server:
 * ask, list, answer, favourite, delete, flag, and the asker's or answerer's profile.
 */
@RunWith(RobolectricTestRunner.class)
public class QuestionsJobTest {
    /**
     * Set by friends(); the peer's requests and the packets it awaits stand for the other side of
     * every exchange.
     */
    private Harness.Peer peer;
    /**
     * The app's main screen from sign-up, which openQuestions starts from.
     */
    private MainActivity main;
    /**
     * The app's user's hashed phone, pushed into peers' contact lists so they see the app as a
     * friend.
     */
    private long me;

    /**
     * JUnit runs this after every test, whether it passed or failed, so Harness.reset is reached
     * even when an assertion throws midway.
     */
    @After
    public void tearDown() throws Exception {
        Harness.reset();
    }

    @Test
    public void asksTwoQuestionsNotAnEmptyOneAndTheFriendGetsThem() throws Exception {
        friends("Alice", "Bob");
        QuestionsActivity questions = openQuestions(true);

        NewQuestionActivity empty = compose(questions);
        // A question of only spaces must be rejected: the screen stays open and nothing is stored.
        post(empty, "   ");
        assertEquals("Enter a question to continue", shadowOf(Harness.shownAlert()).getMessage());
        assertFalse(empty.isFinishing());
        assertTrue(QuestionManger.getInstance().getQuestions().isEmpty());
        // Both questions go through compose and post, and ask also checks that each screen
        // finished.
        ask(questions, "Tea or coffee?");
        ask(questions, "Cats or dogs?");
        // The peer receives one push per question in the order asked, and firstOf reads the single
        // question in each push.
        for (String text : new String[]{"Tea or coffee?", "Cats or dogs?"}) {
            Map<String, Object> q = firstOf(peer.await("questions", "get"));
            assertEquals(text, q.get("content"));
            assertEquals(true, q.get("alert"));
            assertEquals("Alice", q.get("username"));
        }
        // Tab index 2 is Mine.
        tab(questions, 2);
        Harness.waitUntil("both under Mine", () -> rows(questions, "myQuestionsFragment").size() == 2);
        for (String row : rows(questions, "myQuestionsFragment")) {
            // Each row reads question|time by You|answer count, and neither question has an answer
            // yet.
            assertTrue(row, row.matches("(Tea or coffee\\?|Cats or dogs\\?)\\|.* by You\\|0"));
        }
        // The server returns both questions to the peer when asked directly.
        assertEquals(2, peerSees().size());
    }

    @Test
    public void friendsQuestionsUnderRecentAndAnAnswerToOne() throws Exception {
        // The app's user is the second name here, so the questions come from the peer.
        friends("Bob", "Alice");
        // peerAsks returns the server's q_id, which the answer's alert must carry.
        String tea = peerAsks("Tea or coffee?");
        peerAsks("Cats or dogs?");
        QuestionsActivity questions = openQuestions(true);
        Harness.waitUntil("both under Recent", () -> rows(questions, "recentQuestionFragment").size() == 2);
        List<String> recent = rows(questions, "recentQuestionFragment");
        // Recent's order is not fixed between the two questions, so the tea row's index is worked
        // out instead of assumed.
        int row = recent.get(0).startsWith("Tea or coffee?") ? 0 : 1;
        assertTrue(recent.toString(), recent.get(row).matches("Tea or coffee\\?\\|.* by Alice\\|0"));
        assertTrue(recent.get(1 - row).startsWith("Cats or dogs?|"));

        // Tapping the row starts QuestionChatActivity, which is built from the started intent.
        list(questions, "recentQuestionFragment").performItemClick(null, row, row);
        QuestionChatActivity chat = Robolectric.buildActivity(QuestionChatActivity.class,
                Harness.nextStarted(QuestionChatActivity.class)).setup().get();
        answer(chat, "Tea, always");
        // Answering sends the peer a contribution_alert that carries the question's id, the text
        // and the answerer's name.
        Map<String, Object> alert = firstOf(peer.await("questions", "contribution_alert"));
        assertEquals(tea, alert.get("question_id"));
        assertEquals("Tea, always", alert.get("content"));
        assertEquals("Bob", alert.get("username"));
        // The chat shows the question with its answer count raised to 1, then the answer below it.
        Harness.waitUntil("the answer counted", () -> rows(chat).size() == 2 && rows(chat).get(0).endsWith("|1"));
        assertTrue(rows(chat).get(1), rows(chat).get(1).matches("Tea, always\\|.* by You"));
    }

    @Test
    public void askerSeesTheFriendsAnswerAndTheAlert() throws Exception {
        friends("Alice", "Bob");
        QuestionsActivity questions = openQuestions(true);
        ask(questions, "Tea or coffee?");
        // The question's id is taken from the push the peer received.
        String id = (String) firstOf(peer.await("questions", "get")).get("question_id");
        // An empty unsent list means the server acknowledged the question, so it can be listed and
        // answered by id.
        Harness.waitUntil("the question acknowledged", () -> QuestionManger.getInstance().getUnsentQuestions().isEmpty());
        Harness.waitUntil("the question listed", () -> rows(questions, "recentQuestionFragment").size() == 1);
        list(questions, "recentQuestionFragment").performItemClick(null, 0, 0);
        QuestionChatActivity chat = Robolectric.buildActivity(QuestionChatActivity.class,
                Harness.nextStarted(QuestionChatActivity.class)).setup().get();
        assertTrue(rows(chat).get(0), rows(chat).get(0).matches("Tea or coffee\\?\\|.* by You\\|0"));

        // The peer answers straight on the server, with its own ref.
        peer.request("questions", "contribute", "q_id", id, "content", "Coffee!", "ref", "r1", "type", "text");
        Harness.waitUntil("the answer", () -> rows(chat).size() == 2 && rows(chat).get(0).endsWith("|1"));
        assertTrue(rows(chat).get(1), rows(chat).get(1).matches("Coffee!\\|.* by Bob"));
        // The answer also raises an in-app notice on the open chat, titled "Contribution".
        assertEquals("Contribution", ((TextView) chat.findViewById(R.id.in_app_notification_title)).getText().toString());
        assertEquals("Coffee!", ((TextView) chat.findViewById(R.id.in_app_notification_text)).getText().toString());
    }

    @Test
    public void favouritesFriendsQuestionAndDeletesOwn() throws Exception {
        friends("Alice", "Bob");
        String bobs = peerAsks("Who is coming tonight?");
        QuestionsActivity questions = openQuestions(true);
        ask(questions, "Tea or coffee?");
        ask(questions, "Cats or dogs?");
        // All three questions must be acknowledged and listed before the menu is used.
        Harness.waitUntil("all acknowledged", () -> QuestionManger.getInstance().getUnsentQuestions().isEmpty());
        Harness.waitUntil("three under Recent", () -> rows(questions, "recentQuestionFragment").size() == 3);
        // Favourites the peer's question from its row in Recent.
        menu(questions, "recentQuestionFragment", "Who is coming tonight?", R.id.question_menu_fav);

        // The welcome was already dismissed, so the second opening expects none.
        QuestionsActivity again = openQuestions(false);
        tab(again, 2);
        // Mine lists the two own questions plus the favourited one.
        Harness.waitUntil("the favourite under Mine", () -> rows(again, "myQuestionsFragment").size() == 3);
        // The delete confirmation is shown before anything is removed.
        menu(again, "myQuestionsFragment", "Cats or dogs?", R.id.question_menu_delete);
        AlertDialog confirm = Harness.shownAlert();
        assertEquals("Deleting a question will remove it from your list. Continue?", shadowOf(confirm).getMessage());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.waitUntil("the deleted one gone", () -> rows(again, "myQuestionsFragment").size() == 2);
        assertFalse(rows(again, "myQuestionsFragment").toString().contains("Cats or dogs?"));
        // The deletion reaches the server: the peer now sees two questions, the peer's own and the
        // one left.
        Harness.waitUntil("deleted for the friend", () -> peerSees().size() == 2);

        // The favourite subscribed Alice to the thread: Bob's own answer alerts her.
        peer.request("questions", "contribute", "q_id", bobs, "content", "Me!", "ref", "r2", "type", "text");
        Harness.waitUntil("the alert", () -> again.findViewById(R.id.in_app_notification_text) != null);
        assertEquals("Me!", ((TextView) again.findViewById(R.id.in_app_notification_text)).getText().toString());
    }

    @Test
    public void flaggedQuestionLeavesTheList() throws Exception {
        friends("Bob", "Alice");
        peerAsks("Tea or coffee?");
        peerAsks("Cats or dogs?");
        QuestionsActivity questions = openQuestions(true);
        Harness.waitUntil("both under Recent", () -> rows(questions, "recentQuestionFragment").size() == 2);
        // Flags the second question; a confirmation with a "Flag" button follows.
        menu(questions, "recentQuestionFragment", "Cats or dogs?", R.id.question_menu_flag);
        AlertDialog confirm = Harness.shownAlert();
        assertEquals("Flag", confirm.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only the flagged question leaves Recent.
        Harness.waitUntil("the flagged one gone", () -> rows(questions, "recentQuestionFragment").size() == 1);
        assertTrue(rows(questions, "recentQuestionFragment").get(0).startsWith("Tea or coffee?|"));
        // Popular also drops the flagged question and keeps one.
        assertEquals(1, QuestionManger.getInstance().getPopularQuestions().size());
    }

    /** A row scrolled to a question whose asker (Carol) has no picture shows the profile drawable, not Alice's picture. */
    @Test
    public void recycledRowOfAQuestionWithoutPicture() throws Exception {
        friends("Bob", "Alice");
        // A third peer signs up with the first peer's hash in its address book.
        Harness.Peer carol = Harness.Peer.signUp("Carol", peer.hash);
        // The first peer lists both the app's user and the third peer, so the app sees questions
        // from both.
        peer.request("contacts", "push", "contacts", Arrays.asList(
                Collections.singletonMap("phone", "" + me), Collections.singletonMap("phone", "" + carol.hash)));
        // Only the first peer uploads a profile picture, from inline Base64 bytes; the third peer
        // has none.
        peer.upload(Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="),
                "x-upload-type", "profile");
        peerAsks("Cats or dogs?");
        // The third peer asks directly, with the MD5 of the text as its ref, like peerAsks does.
        carol.request("questions", "ask", "q", "Tea or coffee?", "ref", AppUtilities.md5("Tea or coffee?"), "type", "text");
        QuestionsActivity questions = openQuestions(true);
        Harness.waitUntil("both under Recent", () -> rows(questions, "recentQuestionFragment").size() == 2);
        ListView list = list(questions, "recentQuestionFragment");
        // Finds which row holds the first peer's question, since the order is not fixed.
        int cats = rows(questions, "recentQuestionFragment").get(0).startsWith("Cats or dogs?") ? 0 : 1;
        // A null convertView makes the adapter inflate a fresh row for the first peer's question.
        View row = list.getAdapter().getView(cats, null, list);
        ImageView image = (ImageView) row.findViewById(R.id.question_list_item_imageview);
        // Waits until the row shows the uploaded picture rather than the default profile drawable.
        Harness.waitUntil("Alice's picture", () -> image.getDrawable() != null
                && shadowOf(image.getDrawable()).getCreatedFromResId() != R.drawable.profile);
        // Passing the same row back as convertView reuses its ImageView for the question with no
        // picture, which must reset the image rather than keep the old one.
        list.getAdapter().getView(1 - cats, row, list);
        assertEquals(R.drawable.profile, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void askerAndAnswererOpenTheirProfiles() throws Exception {
        // A second peer signs up with the first peer's hash in its address book.
        Harness.Peer alice = Harness.Peer.signUp("Alice");
        Harness.Peer carol = Harness.Peer.signUp("Carol", alice.hash);
        // The app's user signs up with the first peer's number, so the first peer is in its
        // address book.
        main = Harness.signUpApp("Bob", "+44" + alice.phone);
        me = UserSettings.getInstance().getHashedPhone();
        alice.request("contacts", "push", "contacts", Arrays.asList(
                Collections.singletonMap("phone", "" + me), Collections.singletonMap("phone", "" + carol.hash)));
        // The question is asked only once the friendship is mutual, so the app is sent it.
        Harness.waitForMutualFriend(alice);
        String id = (String) alice.body(alice.request("questions", "ask", "q", "Tea or coffee?",
                "ref", AppUtilities.md5("Tea or coffee?"), "type", "text")).get("q_id");
        // The second peer answers the question, giving the chat a second row.
        carol.request("questions", "contribute", "q_id", id, "content", "Neither", "ref", "r3", "type", "text");

        QuestionsActivity questions = openQuestions(true);
        Harness.waitUntil("the question", () -> rows(questions, "recentQuestionFragment").size() == 1);
        ListView list = list(questions, "recentQuestionFragment");
        // The asker's picture on a Recent row opens ContactProfileActivity with the asker's hash
        // as the "id" extra.
        list.getAdapter().getView(0, null, list).findViewById(R.id.question_list_item_imageview).performClick();
        assertEquals(alice.hash, Harness.nextStarted(ContactProfileActivity.class).getLongExtra("id", 0));

        list.performItemClick(null, 0, 0);
        QuestionChatActivity chat = Robolectric.buildActivity(QuestionChatActivity.class,
                Harness.nextStarted(QuestionChatActivity.class)).setup().get();
        Harness.waitUntil("Carol's answer", () -> rows(chat).size() == 2);
        ListView answers = (ListView) chat.findViewById(R.id.chat_list_view);
        // The answerer's picture in the chat opens UserProfileActivity instead, with the
        // answerer's hash.
        answers.getAdapter().getView(1, null, answers).findViewById(R.id.message_sender_image_view).performClick();
        Intent profile = Harness.nextStarted(UserProfileActivity.class);
        assertEquals(carol.hash, profile.getLongExtra("id", 0));
        // The question row at the top of the chat opens the asker's contact profile, like the list
        // row.
        answers.getAdapter().getView(0, null, answers).findViewById(R.id.question_list_item_imageview).performClick();
        assertEquals(alice.hash, Harness.nextStarted(ContactProfileActivity.class).getLongExtra("id", 0));
    }

    @Test
    public void questionAndAnswerWrittenOfflineSentOnNextLogin() throws Exception {
        friends("Alice", "Bob");
        String bobs = peerAsks("Who is coming tonight?");
        QuestionsActivity questions = openQuestions(true);
        Harness.waitUntil("Bob's question", () -> rows(questions, "recentQuestionFragment").size() == 1);
        list(questions, "recentQuestionFragment").performItemClick(null, 0, 0);
        QuestionChatActivity chat = Robolectric.buildActivity(QuestionChatActivity.class,
                Harness.nextStarted(QuestionChatActivity.class)).setup().get();

        // Harness.whileOffline runs both actions while the connection is down, so both are queued
        // as unsent.
        Harness.whileOffline(peer, () -> {
            answer(chat, "Me, offline");
            ask(questions, "Written offline?");
        });
        // After reconnecting, the peer receives the question first and then the answer.
        Map<String, Object> q = firstOf(peer.await("questions", "get"));
        assertEquals("Written offline?", q.get("content"));
        Map<String, Object> answer = firstOf(peer.await("questions", "contribution_alert"));
        assertEquals(bobs, answer.get("question_id"));
        assertEquals("Me, offline", answer.get("content"));
        // Both unsent queues empty out once the server has acknowledged the two items.
        Harness.waitUntil("all sent", () -> QuestionManger.getInstance().getUnsentQuestions().isEmpty()
                && QuestionManger.getInstance().getUnsentContributions().isEmpty());
    }

    @Test
    public void questionNotStoredOpensWithoutIt() throws Exception {
        // No friend is needed; the app's user signs up alone.
        main = Harness.signUpApp("Alice");
        // The id 404 names a question that was never stored.
        QuestionChatActivity chat = Robolectric.buildActivity(QuestionChatActivity.class,
                new Intent(main, QuestionChatActivity.class).putExtra("id", 404L)).setup().get();
        // A task on AsyncTask.SERIAL_EXECUTOR runs only after the tasks queued before it, so once
        // the latch reaches zero any load the chat queued there during setup has finished.
        CountDownLatch loaded = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(loaded::countDown);
        Harness.waitUntil("its contributions loaded", () -> loaded.getCount() == 0);
        // Sending still works without a stored question.
        answer(chat, "Anyone?");
        // The chat lists exactly one row.
        assertEquals(1, rows(chat).size());
    }

    /**
     * Flagging the first of two questions reloads Recent; the second's row, tapped before the
     * reload shows, opens it. With the question menu open the screen is recreated (turned): the
     * Mine tab still lists only the user's own (none), and the menu still favourites.
     */
    @Test
    public void questionRowAndMenuWhileTheScreenChanges() throws Exception {
        friends("Alice", "Bob");
        Map<String, String> ids = new HashMap<>();
        for (String text : new String[]{"Tea or coffee?", "Cats or dogs?"}) {
            ids.put(text, peerAsks(text));
        }
        // The controller is kept rather than only the activity, so the screen can be recreated
        // later.
        main.findViewById(R.id.questions_button).performClick();
        ActivityController<QuestionsActivity> screen = Robolectric.buildActivity(QuestionsActivity.class,
                Harness.nextStarted(QuestionsActivity.class)).setup();
        // This is the first opening, so the welcome dialog is dismissed here instead of through
        // openQuestions.
        Harness.shownAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Index 0 is Recent; the list is read from the pager's fragment so it stays valid whatever
        // the fields hold.
        ListView recent = page(screen.get(), 0);
        // The progress view sits beside the list in the same parent.
        View progress = ((View) recent.getParent()).findViewById(R.id.progress);
        // Both rows must be there and the first load finished before the flag reload is started.
        Harness.waitUntil("both under Recent", () -> rows(recent).size() == 2 && progress.getVisibility() == View.GONE);
        // The question text is the part before the first "|".
        String second = rows(recent).get(1).split("\\|")[0];
        menu(screen.get(), "recentQuestionFragment", rows(recent).get(0).split("\\|")[0], R.id.question_menu_flag);
        // Harness.loadBehindScreen confirms the flag and returns once the progress shows, so the
        // reload has begun but its rows are not shown yet.
        Harness.loadBehindScreen(() -> Harness.shownAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick(),
                "the reload", () -> progress.getVisibility() == View.VISIBLE);
        // Row 1 still shows the old list at this point; its tap must open the question that row
        // shows.
        recent.performItemClick(null, 1, 1);
        // The started chat's "id" extra is the local id of the question the row showed, looked up
        // by its server id.
        assertEquals(QuestionManger.getInstance().findByQuestionId(ids.get(second)).getId().longValue(),
                Harness.nextStarted(QuestionChatActivity.class).getLongExtra("id", 0));

        // Index 1 is Popular, which holds one question after the flag.
        tab(screen.get(), 1);
        ListView popular = page(screen.get(), 1);
        Harness.waitUntil("one under Popular", () -> rows(popular).size() == 1);
        // The long-press opens the question menu, which must survive the recreate below.
        popular.getOnItemLongClickListener().onItemLongClick(popular, null, 0, 0);
        // Recreating rebuilds the activity and its fragments as a rotation would.
        screen.recreate();
        tab(screen.get(), 2);
        Harness.waitUntil("Mine loaded", () -> rows(page(screen.get(), 2)).size() == 1);
        // Mine lists no own question and only a row reading "Submit".
        assertEquals(Collections.singletonList("Submit"), rows(page(screen.get(), 2)));
        ((DialogFragment) screen.get().getSupportFragmentManager().findFragmentByTag("QuestionMenuDialog")).getView()
                .findViewById(R.id.question_menu_fav).performClick();
        // The menu opened before recreating still favourites the remaining question: its
        // favourited flag reaches 1.
        Harness.waitUntil("favourited", () -> QuestionManger.getInstance().findByQuestionId(ids.get(second)).getFavorited() == 1);
    }

    /** The list of the tab at that index, as the pager holds it (also after the screen is recreated). */
    private static ListView page(QuestionsActivity questions, int index) {
        // "android:switcher:<pager id>:<index>" is the tag that FragmentPagerAdapter gives each
        // page, so the fragment is found by position even after recreation.
        Fragment tab = questions.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.tabs_pager + ":" + index);
        return (ListView) tab.getView().findViewById(R.id.messages_list_view);
    }

    /** The list's rows, each row's texts joined by "|". */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is rendered with a null convertView, and Harness.texts joins its texts with
            // "|".
            rows.add(Harness.texts(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    /** The peer signs up, the app signs up with the peer in its address book, and the peer adds the app: friends. */
    private void friends(String app, String other) throws Exception {
        // The peer signs up first, so the app can sign up with the peer's number.
        peer = Harness.Peer.signUp(other);
        main = Harness.signUpApp(app, "+44" + peer.phone);
        me = UserSettings.getInstance().getHashedPhone();
        // The peer pushes only the app's hash, so the friendship is mutual.
        peer.request("contacts", "push", "contacts", Collections.singletonList(Collections.singletonMap("phone", "" + me)));
        // Waits until the server treats the two as mutual friends before any question is sent.
        Harness.waitForMutualFriend(peer);
    }

    /** The Profile tab's questions button; the first time, the welcome is shown and dismissed. */
    private QuestionsActivity openQuestions(boolean first) {
        // The questions button starts QuestionsActivity, which is built from the started intent.
        main.findViewById(R.id.questions_button).performClick();
        QuestionsActivity questions = Robolectric.buildActivity(QuestionsActivity.class,
                Harness.nextStarted(QuestionsActivity.class)).setup().get();
        // Idling the main looper runs work posted during setup, such as showing the welcome.
        shadowOf(Looper.getMainLooper()).idle();
        if (first) {
            AlertDialog welcome = Harness.shownAlert();
            assertEquals("21 Questions", shadowOf(welcome).getTitle().toString());
            welcome.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // After the first dismissal, and on every later opening, the settings record that the
        // welcome was seen.
        assertTrue(UserSettings.getInstance().hasSeenQuestions());
        return questions;
    }

    private static NewQuestionActivity compose(QuestionsActivity questions) {
        // Taps the options menu item with id 2, which starts NewQuestionActivity.
        shadowOf(questions).clickMenuItem(2);
        return Robolectric.buildActivity(NewQuestionActivity.class, Harness.nextStarted(NewQuestionActivity.class)).setup().get();
    }

    private static void post(NewQuestionActivity screen, String text) {
        ((EditText) screen.findViewById(R.id.new_question_text)).setText(text);
        screen.findViewById(R.id.done_button).performClick();
        // Idling runs work the Done tap posted, such as the alert for an empty question.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String peerAsks(String text) throws Exception {
        // The ref is the MD5 of the text, and the server's reply body carries the new question's
        // q_id.
        return (String) peer.body(peer.request("questions", "ask", "q", text, "ref", AppUtilities.md5(text), "type", "text")).get("q_id");
    }

    private static void ask(QuestionsActivity questions, String text) {
        NewQuestionActivity screen = compose(questions);
        post(screen, text);
        // A finishing screen means the question was accepted.
        assertTrue(screen.isFinishing());
    }

    private static void answer(QuestionChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.chat_text_edit)).setText(text);
        chat.findViewById(R.id.chat_send_button).performClick();
    }

    private static void tab(QuestionsActivity questions, int index) {
        ((ViewPager) questions.findViewById(R.id.tabs_pager)).setCurrentItem(index);
        // Idling lets the new page load before its rows are read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-presses the row of that question and picks the menu's row. */
    private static void menu(QuestionsActivity questions, String tab, String question, int action) {
        ListView list = list(questions, tab);
        List<String> rows = rows(questions, tab);
        int row = 0;
        // Matches on "question|", so a question that is a prefix of another is not mistaken for
        // it; a question that is not listed runs past the end and throws.
        while (!rows.get(row).startsWith(question + "|")) {
            row++;
        }
        // Calls the long-press listener directly with a null view; the row index is the position
        // and the id.
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
        shadowOf(Looper.getMainLooper()).idle();
        // The menu is a DialogFragment tagged "QuestionMenuDialog"; the chosen action is clicked
        // on its view.
        DialogFragment dialog = (DialogFragment) questions.getSupportFragmentManager().findFragmentByTag("QuestionMenuDialog");
        dialog.getView().findViewById(action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The questions the stand-in gives the peer (its reply, not a push). */
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> peerSees() {
        try {
            // ts 0 asks for every question, not only recent ones.
            peer.send("questions", "get", "ts", 0);
            // The filter takes the reply to this send and not a push of the same action, then
            // returns its list of questions.
            return (List<Map<String, Object>>) peer.await("questions", "get", p -> "".equals(p.get("id"))).get("body");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static List<String> rows(QuestionChatActivity chat) {
        return rows((ListView) chat.findViewById(R.id.chat_list_view));
    }

    private static ListView list(QuestionsActivity questions, String tab) {
        try {
            // The tab fragment is a field of QuestionsActivity named by the tab string, read
            // through reflection.
            Field field = QuestionsActivity.class.getDeclaredField(tab);
            field.setAccessible(true);
            return (ListView) ((Fragment) field.get(questions)).getView().findViewById(R.id.messages_list_view);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> firstOf(Map<String, Object> packet) {
        // Returns the first entry in the packet's "body" list; the unchecked cast assumes that
        // shape.
        return ((List<Map<String, Object>>) packet.get("body")).get(0);
    }

    /** The rows of one tab's list. */
    private static List<String> rows(QuestionsActivity questions, String tab) {
        return rows(list(questions, tab));
    }

}
