/*
 * Runs the app's social flows under Robolectric against peers that talk to the server directly:
 * mutual get-lucky, Beep requests sent through a common friend or received from one, and intro
 * requests in both directions. Each test signs up peers and the app's user, drives the app's
 * screens and dialogs, and checks both the messages the peers receive and the rows the app shows.
 * feed, rows and openList turn the Profile tab's feed and the notification lists into strings of
 * row texts joined by "|". profileTab switches away from the Profile tab and back to it before the
 * feed is read again.
 */
package com.calbevex.hookup;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.calbevex.hookup.activities.ChatActivity;
import com.calbevex.hookup.activities.ContactFriendProfileActivity;
import com.calbevex.hookup.activities.ContactProfileActivity;
import com.calbevex.hookup.activities.MainActivity;
import com.calbevex.hookup.activities.NotificationListActivity;
import com.calbevex.hookup.app.UserSettings;
import com.calbevex.hookup.app.db.ContactManager;
import com.calbevex.hookup.app.db.HookupManager;
import com.calbevex.hookup.util.IBaseListItem.BaseListItemType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static com.calbevex.hookup.Harness.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Get lucky, Beep requests through a common friend, intro requests, and the Profile
 * feed and notification lists, between the app's user and peers on the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectJobTest {

    /**
     * Set by friendsWith or by the test itself: the user's MainActivity and hashed phone.
     */
    private MainActivity main;
    private long me;

    @After
    public void tearDown() throws Exception {
        Harness.reset();
    }

    @Test
    public void getLuckyFromTheContactMenuBothSeeIt() throws Exception {
        Harness.Peer b = Harness.Peer.signUp("Bob");
        friendsWith(b);

        ((ViewGroup) main.findViewById(R.id.tabs_strip)).getChildAt(1).performClick();
        ListView contacts = (ListView) main.findViewById(R.id.contacts_list_view);
        // The contacts list holds only B, so the row just after the headers is B's.
        waitUntil("Bob in the contacts", () -> rows(contacts).size() == 1);
        // The long-click listener is called directly at the first row after the headers, which
        // opens the contact menu dialog.
        contacts.getOnItemLongClickListener().onItemLongClick(contacts, null, contacts.getHeaderViewsCount(), 0);
        View menu = dialog("ContactMenuDialog").getView();
        menu.findViewById(R.id.contact_menu_get_lucky).performClick();
        // Confirming in the get-lucky dialog stores feeling 1 on B's contact before B has
        // answered.
        dialog("GetLuckyDialogFragment").getView().findViewById(R.id.get_lucky_button_yes).performClick();
        profileTab();
        waitUntil("Alice's wish stored", () -> feeling(b.hash) == 1);
        // A one-sided wish puts nothing about luck into the feed.
        assertTrue(feed().toString(), feed().stream().noneMatch(r -> r.contains("lucky")));

        // B feeling lucky back makes the server answer luck 3, which the app then stores as B's
        // feeling status.
        Map<String, Object> reply = b.request("contacts", "lucky", "feel", 1, "friend", "" + me);
        assertEquals(3, b.body(reply).get("luck"));
        waitUntil("the mutual luck", () -> feeling(b.hash) == 3);
        feedShows("You got lucky with Contact|Congrats!");

        ContactProfileActivity profile = Robolectric.buildActivity(ContactProfileActivity.class,
                new Intent(main, ContactProfileActivity.class).putExtra("id", b.hash)).setup().get();
        ImageView icon = (ImageView) profile.findViewById(R.id.contact_profile_get_lucky);
        waitUntil("the lucky icon", () -> icon.getVisibility() == View.VISIBLE);
        // For a mutual match, the lucky icon is shown but disabled.
        assertFalse(icon.isEnabled());

        NotificationListActivity list = openList(BaseListItemType.GET_LUCKY);
        assertEquals(Arrays.asList("You got lucky with Contact|Congrats!"), rows(listView(list)));
        listView(list).performItemClick(null, 0, 0);
        // The get-lucky row opens B's profile, passed by its hash as the id extra.
        assertEquals(b.hash, Harness.nextStarted(ContactProfileActivity.class).getLongExtra("id", 0));
    }

    @Test
    public void getLuckyFromAFriendsProfile() throws Exception {
        Harness.Peer b = Harness.Peer.signUp("Bob");
        friendsWith(b);
        ContactProfileActivity profile = Robolectric.buildActivity(ContactProfileActivity.class,
                new Intent(main, ContactProfileActivity.class).putExtra("id", b.hash)).setup().get();
        ImageView icon = (ImageView) profile.findViewById(R.id.contact_profile_get_lucky);
        waitUntil("the lucky icon", () -> icon.getVisibility() == View.VISIBLE);
        // On a friend's profile the icon opens a MaterialDialog rather than the fragment dialog
        // used from the contact menu.
        icon.performClick();
        materialDialogYes();
        waitUntil("Alice's wish stored", () -> feeling(b.hash) == 1);
        // B's reply of 1 still gives luck 3, which shows that the app's wish reached the server.
        assertEquals(3, b.body(b.request("contacts", "lucky", "feel", 1, "friend", "" + me)).get("luck"));
    }

    @Test
    public void beepRequestThroughAFriendAcceptedThenBothChat() throws Exception {
        Harness.Peer b = Harness.Peer.signUp("Bob");
        Harness.Peer c = Harness.Peer.signUp("Carol", b.hash);
        // B pushes C as a contact, so that C is listed among B's friends on the user's screen.
        b.request("contacts", "push", "contacts", Arrays.asList(entry(c.hash)));
        friendsWith(b);

        ContactFriendProfileActivity carol = friendOfFriend(b.hash, "Carol");
        // Before anything is sent, the row's only text is the button label.
        assertEquals("Send Beep Request", Harness.texts(rowOf(carol)));
        rowOf(carol).findViewById(R.id.hookup_button).performClick();
        materialDialogYes();
        // The request reaches C as a hookup message from the user's hashed phone.
        Map<String, Object> request = c.body(c.await("message", "received"));
        assertEquals("hookup", request.get("type"));
        assertEquals(me, ((Number) request.get("from_user")).longValue());
        // The button label changes as soon as the request is sent.
        assertEquals("Request already sent", Harness.texts(rowOf(carol)));
        profileTab();
        feedShows("You sent Beep request to Carol|moments ago");
        // The sent-requests list shows the same request with its Waiting state.
        assertEquals(Arrays.asList("You sent Beep request to Carol|moments ago, Waiting"), rows(listView(openList(BaseListItemType.HOOKUP_SENT))));

        // C accepts using the message id it received, and the server answers accepted.
        Map<String, Object> accepted = c.request("hookup", "confirm", "accept", true, "hash", "" + me, "msg_id", request.get("message_id"));
        assertEquals("accepted", c.body(accepted).get("status"));
        waitUntil("the acceptance", () -> HookupManager.getInstance().getHookupsSentAccepted(me).size() == 1);
        profileTab();
        feedShows("Carol accepted your Beep request|moments ago");
        // Once the request is accepted, the feed's sent entry is replaced by the acceptance.
        assertTrue(feed().toString(), feed().stream().noneMatch(r -> r.contains("You sent")));
        NotificationListActivity list = openList(BaseListItemType.HOOKUP_SENT_ACCEPTED);
        assertEquals(Arrays.asList("Carol accepted your request|moments ago, Accepted"), rows(listView(list)));
        listView(list).performItemClick(null, 0, 0);
        // The accepted row opens a chat with C, where an introduction row appears before any text.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, Harness.nextStarted(ChatActivity.class)).setup().get();
        waitUntil("the introduction in the chat", () -> chatRows(chat).contains("Carol accepted your Beep request|Say Hi to Carol!"));
        ((EditText) chat.findViewById(R.id.chat_message_text)).setText("Hi Carol");
        chat.findViewById(R.id.chat_send_button).performClick();
        // C can receive other message types first, so only the text message is matched.
        assertEquals("Hi Carol", c.body(c.await("message", "received", p -> "text".equals(c.body(p).get("type")))).get("content"));

        // A freshly opened friend-of-friend screen for C still shows the request as sent.
        assertEquals("Request already sent", Harness.texts(rowOf(friendOfFriend(b.hash, "Carol"))));

        // A second request, to Dave, accepted as well: the feed counts both who accepted.
        Harness.Peer d = Harness.Peer.signUp("Dave", b.hash);
        b.request("contacts", "push", "contacts", Arrays.asList(entry(d.hash)));
        rowOf(friendOfFriend(b.hash, "Dave")).findViewById(R.id.hookup_button).performClick();
        materialDialogYes();
        d.request("hookup", "confirm", "accept", true, "hash", "" + me, "msg_id", d.body(d.await("message", "received")).get("message_id"));
        waitUntil("both acceptances", () -> HookupManager.getInstance().getHookupsSentAccepted(me).size() == 2);
        profileTab();
        // With two accepted requests, the feed names the latest one plus a count of the others.
        feedShows("Dave accepted your Beep request +1 more|moments ago");
    }

    @Test
    public void beepRequestReceivedAcceptedInTheChat() throws Exception {
        Harness.Peer a = Harness.Peer.signUp("Ann");
        Map<String, Object> ack = beepRequestFrom(a);
        assertEquals(Arrays.asList("Ann sent you a Beep request|moments ago, Waiting"), rows(listView(openList(BaseListItemType.HOOKUP_TO_ME))));

        ((ViewGroup) main.findViewById(R.id.tabs_strip)).getChildAt(2).performClick();
        ListView sessions = (ListView) main.findViewById(R.id.messages_list_view);
        // The request arrives in the Messages tab as a session whose row mentions Beep Request.
        waitUntil("the chat row", () -> rows(sessions).size() == 1 && rows(sessions).get(0).contains("Beep Request"));
        sessions.performItemClick(null, 0, 0);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, Harness.nextStarted(ChatActivity.class)).setup().get();
        ListView messages = (ListView) chat.findViewById(R.id.chat_list_view);
        // The picture on the request opens a profile screen for a hash that is no stored contact.
        messages.getAdapter().getView(0, null, messages).findViewById(R.id.hookup_contact_image).performClick();
        ContactProfileActivity profile = Robolectric.buildActivity(ContactProfileActivity.class,
                Harness.nextStarted(ContactProfileActivity.class)).setup().get();
        // The profile for a hash that is not a stored contact must finish loading, with its
        // progress view gone.
        waitUntil("the profile loaded", () -> profile.findViewById(R.id.contact_profile_progress).getVisibility() == View.GONE);
        ImageView accept = (ImageView) messages.getAdapter().getView(0, null, messages).findViewById(R.id.hookup_accept_button);
        // confirmHookup is called with the accept button view rather than through a click; idling
        // the looper then shows the ConfirmHookupDialog fragment.
        chat.confirmHookup(accept);
        shadowOf(Looper.getMainLooper()).idle();
        ((DialogFragment) chat.getSupportFragmentManager().findFragmentByTag("ConfirmHookupDialog")).getView()
                .findViewById(R.id.get_lucky_button_yes).performClick();

        Map<String, Object> confirmed = a.await("hookup", "confirm");
        assertEquals(205, confirmed.get("status"));
        // The confirm that A receives carries status 205 and the original request's message id as
        // msg_id.
        assertEquals(ack.get("message_id"), a.body(confirmed).get("msg_id"));
        waitUntil("the acceptance shown in the chat", () -> chatRows(chat).contains("You accepted Ann's Beep request.|Say Hi to Ann!"));
        ImageView done = (ImageView) messages.getAdapter().getView(0, null, messages).findViewById(R.id.hookup_accept_button);
        // Once accepted, the accept button shows the checker drawable.
        assertEquals(R.drawable.checker, shadowOf(done.getDrawable()).getCreatedFromResId());
        assertEquals(Arrays.asList("You accepted Ann's Beep request|moments ago, Accepted"),
                rows(listView(openList(BaseListItemType.HOOKUP_TO_ME_ACCEPTED))));

        ((EditText) chat.findViewById(R.id.chat_message_text)).setText("Hi Ann");
        chat.findViewById(R.id.chat_send_button).performClick();
        assertEquals("Hi Ann", a.body(a.await("message", "received", p -> "text".equals(a.body(p).get("type")))).get("content"));
    }

    @Test
    public void beepRequestReceivedAcceptedFromTheList() throws Exception {
        Harness.Peer a = Harness.Peer.signUp("Ann");
        Map<String, Object> ack = beepRequestFrom(a);
        // Tapping the received request in its list opens a MaterialDialog, and its positive button
        // accepts the request.
        listView(openList(BaseListItemType.HOOKUP_TO_ME)).performItemClick(null, 0, 0);
        materialDialogYes();
        assertEquals(ack.get("message_id"), a.body(a.await("hookup", "confirm")).get("msg_id"));
        assertEquals(Arrays.asList("You accepted Ann's Beep request|moments ago, Accepted"),
                rows(listView(openList(BaseListItemType.HOOKUP_TO_ME_ACCEPTED))));
    }

    @Test
    public void introRequestSentFromTheProfileAndAccepted() throws Exception {
        Harness.Peer d = Harness.Peer.signUp("Dan");
        // The user's address book holds D, but D has not added the user, so D is a contact and not
        // yet a friend.
        main = Harness.signUpApp("Alice", "+44" + d.phone);
        me = UserSettings.getInstance().getHashedPhone();
        waitUntil("Dan as a contact", () -> ContactManager.getInstance().findByHashedPhone(d.hash) != null);
        ContactProfileActivity profile = Robolectric.buildActivity(ContactProfileActivity.class,
                new Intent(main, ContactProfileActivity.class).putExtra("id", d.hash)).setup().get();
        ListView list = (ListView) profile.findViewById(R.id.profile_list_view);
        // The first row after the headers offers the intro request.
        View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        assertTrue(Harness.texts(row), Harness.texts(row).contains("Beep contacts.\nRequest to be added."));
        row.findViewById(R.id.intro_button).performClick();
        // The intro is confirmed through a plain alert's positive button, and idling the looper
        // lets the request go out.
        Harness.shownAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Map<String, Object> intro = d.body(d.await("alert", "intro"));
        assertEquals(me, ((Number) intro.get("from_user_hashed_phone")).longValue());
        // D accepts the intro with accept 1, after which the two become mutual friends.
        d.request("contacts", "confirm_intro", "contact", "" + me, "accept", 1);
        Harness.waitForMutualFriend(d);
        profileTab();
        feedShows("Friends with Contact|moments ago");
        NotificationListActivity friends = openList(BaseListItemType.CONTACT);
        assertEquals(1, rows(listView(friends)).size());
        listView(friends).performItemClick(null, 0, 0);
        assertEquals(d.hash, Harness.nextStarted(ContactProfileActivity.class).getLongExtra("id", 0));
    }

    @Test
    public void introRequestReceivedAndAcceptedFromTheList() throws Exception {
        main = Harness.signUpApp("Alice");
        me = UserSettings.getInstance().getHashedPhone();
        Harness.Peer d = Harness.Peer.signUp("Dan", me);
        // D sends the intro request to the user itself, and the server must answer it with status
        // 200.
        assertEquals(200, d.request("contacts", "intro", "contact", "" + me).get("status"));

        feedShows("Dan sent you a Beep request");
        NotificationListActivity list = openList(BaseListItemType.INTRO_REQUEST);
        assertEquals(1, rows(listView(list)).size());
        assertTrue(rows(listView(list)).get(0), rows(listView(list)).get(0).startsWith("Dan sent you a Beep request|"));
        listView(list).performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Cancelled first; the next tap opens the dialog again.
        ((DialogFragment) list.getSupportFragmentManager().findFragmentByTag("ConfirmIntroRequestDialog")).getView()
                .findViewById(R.id.get_lucky_button_cancel).performClick();
        // After the cancel, the same tap must open the dialog again, and this time it is
        // confirmed.
        listView(list).performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ((DialogFragment) list.getSupportFragmentManager().findFragmentByTag("ConfirmIntroRequestDialog")).getView()
                .findViewById(R.id.get_lucky_button_yes).performClick();

        Map<String, Object> answer = d.body(d.await("alert", "intro"));
        // The alert D receives after the user accepts carries status 2.
        assertEquals(2, answer.get("status"));
        Harness.waitForMutualFriend(d);
        // Accepting removes the intro entry from the feed.
        waitUntil("the intro gone from the feed", () -> feed().stream().noneMatch(r -> r.contains("sent you")));
    }

    /** The peer, a friend of the app user's friend Bob, sends the app's user a Beep request; returns the server's ack. */
    private Map<String, Object> beepRequestFrom(Harness.Peer a) throws Exception {
        Harness.Peer b = Harness.Peer.signUp("Bob", a.hash);
        // A pushes B as a contact, so that A reaches the user through their common friend B.
        a.request("contacts", "push", "contacts", Arrays.asList(entry(b.hash)));
        friendsWith(b);
        // A sends the request with friend 0 and the user's hash as friendfriend; the ack matched
        // by ref r1 must name the user as to_user.
        a.send("hookup", "send", "ref", "r1", "friend", "0", "friendfriend", "" + me);
        Map<String, Object> ack = a.body(a.await("message", "send", p -> "r1".equals(p.get("ref"))));
        assertEquals(me, ((Number) ack.get("to_user")).longValue());
        // The user looks at the Profile tab until its feed shows the request.
        waitUntil("the request in the feed", () -> {
            profileTab();
            return feed().stream().anyMatch(r -> r.startsWith("Ann sent you a Beep request|moments ago"));
        });
        return ack;
    }

    /** The Beep or get-lucky dialog, drawn as a device draws it, answered with its positive button. */
    private static void materialDialogYes() {
        // Idling the main looper lets the dialog be shown before it is fetched as the latest
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }

    /** The app's user signs up with the peer in its address book, and the peer adds the user: mutual friends. */
    private void friendsWith(Harness.Peer... peers) throws Exception {
        String[] book = new String[peers.length];
        for (int i = 0; i < peers.length; i++) {
            // Each peer's phone goes into the user's address book with a +44 prefix.
            book[i] = "+44" + peers[i].phone;
        }
        main = Harness.signUpApp("Alice", book);
        me = UserSettings.getInstance().getHashedPhone();
        for (Harness.Peer p : peers) {
            // Each peer then pushes the user's hash, and each friendship must hold before the next
            // peer's push.
            p.request("contacts", "push", "contacts", Arrays.asList(entry(me)));
            Harness.waitForMutualFriend(p);
        }
    }

    /** The friend's profile, then the named friend of that friend in its list: the friend-of-friend profile. */
    private ContactFriendProfileActivity friendOfFriend(long friend, String name) {
        ContactProfileActivity profile = Robolectric.buildActivity(ContactProfileActivity.class,
                new Intent(main, ContactProfileActivity.class).putExtra("id", friend)).setup().get();
        ListView list = (ListView) profile.findViewById(R.id.profile_list_view);
        // The adapter can still be unset while the profile loads, so it is checked before any rows
        // are read.
        waitUntil(name + " among the friend's friends", () -> list.getAdapter() != null && rows(list).stream().anyMatch(r -> r.startsWith(name)));
        int row = 0;
        while (!rows(list).get(row).startsWith(name)) row++;
        // The click position adds back the header count, because rows skips the headers.
        list.performItemClick(null, list.getHeaderViewsCount() + row, 0);
        return Robolectric.buildActivity(ContactFriendProfileActivity.class,
                Harness.nextStarted(ContactFriendProfileActivity.class)).setup().get();
    }

    /** The friend-of-friend profile's one row (the Beep request button). */
    private static View rowOf(ContactFriendProfileActivity profile) {
        ListView list = (ListView) profile.findViewById(R.id.profile_list_view);
        // The row is built fresh from the adapter, so its texts show the current request state.
        return list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
    }

    private static List<String> chatRows(ChatActivity chat) {
        return rows((ListView) chat.findViewById(R.id.chat_list_view));
    }

    private static Map<String, String> entry(long hash) {
        return Collections.singletonMap("phone", "" + hash);
    }

    private static int feeling(long hash) {
        Integer status = ContactManager.getInstance().findByHashedPhone(hash).getFeelingStatus();
        // A contact with no stored feeling reads as 0.
        return status == null ? 0 : status;
    }

    private DialogFragment dialog(String tag) {
        // Idling first lets a pending fragment transaction add the dialog before it is looked up
        // by tag.
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Waits until the Profile tab's feed shows the row. */
    private void feedShows(String row) {
        try {
            waitUntil(row, () -> feed().stream().anyMatch(r -> r.startsWith(row)));
        } catch (AssertionError e) {
            // On timeout, the error message includes the current feed so that it shows what the
            // feed held.
            throw new AssertionError(e.getMessage() + "; the feed: " + feed());
        }
    }

    /** The Profile tab's feed rows, as shown. */
    private List<String> feed() {
        // Idling the main looper lets pending UI work finish before the rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        return rows((ListView) main.findViewById(R.id.profile_notifications_list));
    }

    /** The user goes to another tab and back to the Profile tab. */
    private void profileTab() {
        ((ViewGroup) main.findViewById(R.id.tabs_strip)).getChildAt(1).performClick();
        ((ViewGroup) main.findViewById(R.id.tabs_strip)).getChildAt(0).performClick();
    }

    private NotificationListActivity openList(BaseListItemType type) {
        // showNotifications starts the list activity; it is built from that intent, and the wait
        // holds until its adapter has an entry.
        main.showNotifications(type);
        NotificationListActivity list = Robolectric.buildActivity(NotificationListActivity.class,
                Harness.nextStarted(NotificationListActivity.class)).setup().get();
        waitUntil(type + " loaded", () -> listView(list).getAdapter().getCount() > 0);
        return list;
    }

    private static ListView listView(NotificationListActivity list) {
        return (ListView) list.findViewById(R.id.contacts_list_view);
    }

    /** A list's rows without its headers: each row's texts joined by "|". */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // The adapter's count includes the header views, so the loop starts at the header count to
        // skip them.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            rows.add(Harness.texts(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

}
