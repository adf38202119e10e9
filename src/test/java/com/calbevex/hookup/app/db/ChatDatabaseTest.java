/*
 * Exercises the local database the way the app uses it: each test clears the manager singletons by
 * reflection, reopens the database with DatabaseManager.init and stores the user's own hashed
 * phone. The tests then go only through ContactManager, ChatManager, QuestionManger and
 * HookupManager and check table presence, ordering and counts. The many assertSame checks show
 * that lookups return the very objects created earlier in the test, not fresh copies. That
 * identity is what later mutations such as setSent rely on.
 */
package com.calbevex.hookup.app.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.calbevex.hookup.app.UserSettings;
import com.calbevex.hookup.models.ChatMessage;
import com.calbevex.hookup.models.ChatSession;
import com.calbevex.hookup.models.Contribution;
import com.calbevex.hookup.models.Question;
import com.calbevex.hookup.models.UserContact;
import com.calbevex.hookup.util.BaseListItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** The local database as the launcher sets it up (DatabaseManager.init), used through the managers. */
@RunWith(RobolectricTestRunner.class)
public class ChatDatabaseTest {
    /**
     * The user's own hashed phone; HookupManager queries use it as the "to me" key.
     */
    private static final long ME = 111L;

    @Before
    public void freshInstall() throws Exception {
        // Clears first as well, because a previous test class may have left singletons bound to
        // another application's database.
        forgetDatabase();
        DatabaseManager.init();
        // Runs after init because the UserSettings singleton was just cleared and is rebuilt here.
        UserSettings.getInstance().saveHashedPhone(ME);
    }

    /** The singletons outlive a test's application; each test (and the next class) opens its own database. */
    @After
    public void forgetDatabase() throws Exception {
        // Each listed class must have a static field named "instance"; getDeclaredField throws
        // otherwise and fails every test. A new manager that caches database state must be added
        // here.
        for (Class<?> c : new Class<?>[]{DatabaseManager.class, ChatManager.class, ContactManager.class,
                QuestionManger.class, HookupManager.class, PhotoManager.class, StatusMessageManager.class,
                RecommendationManager.class, UserSettings.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            // The receiver is null because the field is static.
            f.set(null, null);
        }
    }

    private static UserContact contact(long hash, String name) {
        UserContact c = new UserContact();
        c.setHashedPhone(hash);
        c.setName(name);
        ContactManager.getInstance().saveContact(c);
        return c;
    }

    /**
     * Sets both mine and out to the same flag, with sent 0 meaning not yet acknowledged. id and
     * ref are derived from the text, so "third" is found later as "id-third" and "ref-third".
     */
    private static ChatMessage message(ChatSession session, String text, long time, int out) {
        ChatMessage m = ChatMessage.createTextMessage();
        m.setContent(text);
        m.setTimestamp(time);
        m.setMessageId("id-" + text);
        m.setMessageRef("ref-" + text);
        m.setRoomId(session.getRoomId());
        m.setMine(out);
        m.setOut(out);
        m.setSent(0);
        m.setChatSessionId(session.getId());
        ChatManager.getInstance().addMessage(m);
        return m;
    }

    @Test
    public void freshInstallCreatesEveryTableTheManagersQuery() {
        // Reads sqlite_master directly, below the managers, to see which tables the schema step
        // actually created.
        SQLiteDatabase db = DatabaseManager.getInstance().daoSession.getDatabase();
        Set<String> tables = new HashSet<>();
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
        while (c.moveToNext()) {
            tables.add(c.getString(0));
        }
        c.close();
        for (String t : new String[]{"USER_CONTACT", "PHOTO", "STATUS_MESSAGE", "CHAT_MESSAGE", "CHAT_SESSION",
                "QUESTION", "CONTRIBUTION", "CONTACT_FRIEND", "CONTACT_AND_FRIEND", "PHOTO_LIKE", "INTRO_REQUEST",
                "HOOKUP", "RECOMMENDATION"}) {
            // The table name is the failure message, so a missing table is named in the report.
            assertTrue(t, tables.contains(t));
        }
        // The managers' raw SQL names these tables; a wrong name makes this count -1.
        assertEquals(0, ContactManager.getInstance().getTotalPossibleFriends());
        assertEquals(0, HookupManager.getInstance().getHookupsToMe(ME).size());
        assertEquals(0L, (long) ChatManager.getInstance().getUnreadSessionsCounts());
    }

    /** DatabaseHelper runs each schema step's helper (6: the user table gains USERNAME); a step with no helper fails the upgrade. */
    @Test
    public void upgradeRunsTheHelperOfEachStep() {
        // A separate file keeps the upgrade test away from the database init opened.
        DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication(), "upgrade.db", null);
        SQLiteDatabase db = helper.getWritableDatabase();
        // A minimal user table gives the step-6 helper something to alter.
        db.execSQL("CREATE TABLE user (ID INTEGER)");
        helper.onUpgrade(db, 6, 7);
        // Selecting the new column throws if step 6 did not add it; the cursor is closed because
        // only the query's success matters.
        db.rawQuery("SELECT USERNAME FROM user", null).close();
        // Step 7 to 8 has no helper, so the upgrade must fail with an exception.
        assertThrows(SQLiteException.class, () -> helper.onUpgrade(db, 7, 8));
        helper.close();
    }

    @Test
    public void chatWithAContactKeepsItsMessagesInOrder() {
        // This hash is above Integer.MAX_VALUE, so it only survives storage as a long.
        UserContact ann = contact(2894471170L, "Ann");
        assertEquals("Ann", ContactManager.getInstance().findByHashedPhone(2894471170L).getName());
        assertNull(ContactManager.getInstance().findByHashedPhone(5L));

        ChatSession session = ChatManager.getInstance().startChat(ann);
        // The room id is the contact's hash in decimal.
        assertEquals("2894471170", session.getRoomId());
        // A second startChat for the same contact returns the existing session, not a new one.
        assertSame(session, ChatManager.getInstance().startChat(ann));
        assertSame(session, ChatManager.getInstance().sessionByRoomId("2894471170"));
        assertEquals("Ann", session.getContact().getName());
        assertNull(ChatManager.getInstance().startChat(null));

        // Stored out of time order (2000, 3000, 1000) so the reload below must sort by timestamp.
        message(session, "second", 2000L, 0);
        // Marks "id-third" delivered before that message exists.
        ChatManager.addDeliveredMessageId("id-third");
        ChatMessage third = message(session, "third", 3000L, 1);
        message(session, "first", 1000L, 1);

        // Drops the session's cached list so getMessages reloads it from the database.
        session.resetMessages();
        List<ChatMessage> messages = session.getMessages();
        assertEquals(3, messages.size());
        assertEquals("first", messages.get(0).getContent());
        assertEquals("second", messages.get(1).getContent());
        assertEquals("third", session.getLastMessage().getContent());
        // A delivery reported before the message was stored is applied when it is stored.
        assertEquals(1, (int) third.getDelivered());

        assertSame(third, ChatManager.getInstance().messageByMessageId("id-third"));
        assertSame(third, ChatManager.getInstance().getMessageByMessageId("id-third"));
        assertSame(third, ChatManager.getInstance().getMessageByRef("ref-third"));

        // Outgoing and not yet acknowledged: first and third, oldest first.
        List<ChatMessage> unsent = ChatManager.getInstance().getUnsentMessages();
        assertEquals(2, unsent.size());
        assertEquals("first", unsent.get(0).getContent());
        // Acknowledging third leaves only first unsent once the update is stored.
        third.setSent(1);
        ChatManager.getInstance().updateMessage(third);
        assertEquals(1, ChatManager.getInstance().getUnsentMessages().size());
    }

    @Test
    public void unreadCountsTypingAndRecency() {
        ChatSession old = ChatManager.getInstance().startChat(contact(21L, "Old"));
        ChatSession recent = ChatManager.getInstance().startChat(contact(22L, "Recent"));
        message(old, "a", 1000L, 0);
        message(recent, "b", 5000L, 0);

        // The unread count counts sessions, not messages: old has 1 and recent has 2, which gives
        // 2.
        old.increaseUnread();
        ChatManager.getInstance().updateSession(old);
        recent.increaseUnread();
        recent.increaseUnread();
        ChatManager.getInstance().updateSession(recent);
        assertEquals(2L, (long) ChatManager.getInstance().getUnreadSessionsCounts());
        // The count drops to 1 without a separate updateSession call.
        recent.resetUnread();
        assertEquals(1L, (long) ChatManager.getInstance().getUnreadSessionsCounts());

        // Sessions come back newest last message first: recent (5000) before old (1000).
        List<BaseListItem> sessions = ChatManager.getInstance().allChatSessions();
        assertSame(recent, sessions.get(0));
        assertSame(old, sessions.get(1));

        // Typing is keyed by room id, which for this contact is its hash "21"; while set, the
        // subtitle shows typing instead of the last message.
        ChatManager.getInstance().setRoomTyping("21", true);
        assertEquals("Typing...", old.getNotificationSubTitle());
        // Clears typing for every room, so the subtitle falls back to the last message content
        // "a".
        ChatManager.getInstance().resetRoomTyping();
        assertFalse(ChatManager.getInstance().isTyping("21"));
        assertEquals("a", old.getNotificationSubTitle());
    }

    @Test
    public void questionKeepsItsContributionsInOrder() {
        // The question gets a server id and sent flag only after creation, then is saved so
        // contributions can be queried by "q1".
        Question question = QuestionManger.getInstance().createQuestion("Favourite film?");
        question.setQuestionId("q1");
        question.setSent(1);
        QuestionManger.getInstance().updateQuestion(question);

        // createContribution makes an unsent contribution of our own; theirs below is already sent
        // and 1000 ms older.
        Contribution mine = question.createContribution("Alien");
        Contribution theirs = new Contribution();
        theirs.setContent("Heat");
        theirs.setQuestionId("q1");
        theirs.setQuestionModelId(question.getId());
        theirs.setContributionId("c7");
        theirs.setHashedPhone(42L);
        theirs.setTimestamp(mine.getTimestamp() - 1000);
        theirs.setSent(1);
        QuestionManger.getInstance().saveContribution(theirs);

        // Ordered by timestamp ascending, so the older theirs comes before mine.
        List<Contribution> answers = QuestionManger.getInstance().getContributions("q1");
        assertEquals(2, answers.size());
        assertSame(theirs, answers.get(0));
        assertSame(mine, answers.get(1));
        assertEquals(2, question.getContributions().size());
        // A loaded contribution links back to the same cached question object.
        assertSame(question, answers.get(0).getQuestion());
        assertEquals(2L, (long) QuestionManger.getInstance().getTotalAnswers("q1"));
        assertSame(mine, QuestionManger.getInstance().findContributionByRef(mine.getContributionRef()));
        assertSame(theirs, QuestionManger.getInstance().findContributionById(theirs.getId()));

        // Only mine was never sent, so it is the one unsent contribution.
        List<Contribution> unsent = QuestionManger.getInstance().getUnsentContributions();
        assertEquals(1, unsent.size());
        assertSame(mine, unsent.get(0));
    }
}
