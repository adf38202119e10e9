/*
 * Drives the app under Robolectric against server peers from Harness. Each test signs peers up,
 * signs the app up with an address book holding a peer's number, and has peers push contact lists,
 * statuses and profile data. It then polls with Harness.waitUntil until the Contacts tab or a
 * profile list renders the expected rows. The helpers build contact books, find rows by rendering
 * adapter views and matching their username text, and simulate clicks, pulls and shares. row
 * stores the matched position as a view tag, and click and the long-click test read that tag back,
 * so row must run first.
 */
package com.calbevex.hookup;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calbevex.hookup.activities.ChatActivity;
import com.calbevex.hookup.activities.ContactFriendProfileActivity;
import com.calbevex.hookup.activities.ContactProfileActivity;
import com.calbevex.hookup.activities.MainActivity;
import com.calbevex.hookup.app.Config;
import com.calbevex.hookup.app.UserSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Contacts and friends, a friend's profile, a friend of a friend. */
@RunWith(RobolectricTestRunner.class)
public class ContactsJobTest {

    @After
    public void tearDown() throws Exception {
        // Harness keeps static state (AddressBook.numbers is assigned directly by a test), so it
        // is reset after every test to keep one test's setup out of the next.
        Harness.reset();
    }

    /**
     * A's address book, holding B's number as written at home (no country code), is synced at
     * sign-up; B, who has A's number, is listed online.
     */
    @Test
    public void contactsTabListsFriendOnline() throws Exception {
        Harness.Peer bob = Harness.Peer.signUp("Bob");
        // The leading "0" makes the app's stored number a home-format form of Bob's phone. The
        // expected row title keeps that same prefixed number.
        MainActivity main = Harness.signUpApp("Alice", "0" + bob.phone);
        long me = UserSettings.getInstance().getHashedPhone();
        // Bob pushes a book holding only Alice's hashed phone; book titles that entry "Contact
        // <hash>".
        bob.request("contacts", "push", "contacts", book(me));

        ListView list = contactsTab(main);
        // The row is rendered afresh on every poll, so the visibility check reflects the adapter's
        // current data rather than a view built earlier.
        Harness.waitUntil("Bob listed online", () -> {
            View row = row(list, "Contact 0" + bob.phone);
            return row != null && row.findViewById(R.id.contact_online_view).getVisibility() == View.VISIBLE;
        });
        // The server got A's address book: B sees A as a mutual friend.
        Map<String, Object> friend = friendOf(bob, me);
        assertEquals(3, ((Number) friend.get("friend_type")).intValue());
    }

    /** Pulling the list and the refresh button ask the server again and show what changed. */
    @Test
    public void contactsRefreshByPullAndButton() throws Exception {
        Harness.Peer bob = Harness.Peer.signUp("Bob");
        // Here the number carries the +44 prefix. Each row lookup in this test uses the same
        // prefixed form.
        MainActivity main = Harness.signUpApp("Alice", "+44" + bob.phone);
        bob.request("contacts", "push", "contacts", book(UserSettings.getInstance().getHashedPhone()));
        ListView list = contactsTab(main);
        Harness.waitUntil("Bob listed", () -> row(list, "Contact +44" + bob.phone) != null);

        // The new status exists only on the server, so the row can show it only after the pull
        // makes the app ask again.
        bob.request("status", "add", "status_id", "s1", "content", "Out surfing");
        pull(list);
        Harness.waitUntil("status after pull", () -> text(row(list, "Contact +44" + bob.phone), R.id.contact_status_message).equals("Out surfing"));

        // A second, different status, so a match cannot come from the earlier pull's result.
        bob.request("status", "add", "status_id", "s2", "content", "Back home");
        main.findViewById(R.id.refresh_contacts).performClick();
        Harness.waitUntil("status after refresh", () -> text(row(list, "Contact +44" + bob.phone), R.id.contact_status_message).equals("Back home"));
    }

    /** A user with no friend on the app sees the invite row; it and the menu's Invite share the invite message. */
    @Test
    public void noFriendsShowsInviteRowAndInviteShares() throws Exception {
        MainActivity main = Harness.signUpApp("Alice");
        ListView list = contactsTab(main);
        Harness.waitUntil("invite row", () -> row(list, "Invite") != null);
        // Counts adapter rows minus headers: the invite row must be the only one.
        assertEquals(1, list.getAdapter().getCount() - list.getHeaderViewsCount());

        // Registered before both invite actions so each can resolve a share target.
        whatsAppInstalled();
        row(list, "Invite").findViewById(R.id.contact_username).performClick();
        // nextShare consumes started intents up to and including the first send, so the next check
        // sees only the share started by the menu item with id 100.
        assertEquals(Config.getInviteMessage(), nextShare());
        shadowOf(main).clickMenuItem(100);
        assertEquals(Config.getInviteMessage(), nextShare());
    }

    /** "Sync Contacts" reads the address book again: a number added since sign-up brings a new friend. */
    @Test
    public void syncContactsFindsNewFriend() throws Exception {
        MainActivity main = Harness.signUpApp("Alice");
        ListView list = contactsTab(main);
        // Carol signs up after the app, and the address book changes only after sign-up, so Carol
        // can appear only through the sync.
        Harness.Peer carol = Harness.Peer.signUp("Carol", UserSettings.getInstance().getHashedPhone());
        Harness.AddressBook.numbers = new String[]{"+44" + carol.phone};

        // Menu item 101 makes the app read Harness.AddressBook.numbers again, which now hold
        // Carol's number.
        shadowOf(main).clickMenuItem(101);
        Harness.waitUntil("Carol listed", () -> row(list, "Contact +44" + carol.phone) != null);
    }

    /** B's profile lists C among B's friends; C, not A's contact, opens as a friend of a friend known by B. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "xhdpi")
    public void friendProfileAndFriendOfFriend() throws Exception {
        Harness.Peer bob = Harness.Peer.signUp("Bob");
        Harness.Peer carol = Harness.Peer.signUp("Carol", bob.hash);
        // The gender and photo are set before the app signs up, so the profile's gender text and
        // photo pager have data.
        bob.request("me", "update", "profile", map("gender", "male"));
        uploadPhoto(bob);
        MainActivity main = Harness.signUpApp("Alice", "+44" + bob.phone);
        // Bob's book holds Alice and Carol, while Alice's address book holds only Bob, so Carol
        // reaches Alice only through Bob.
        bob.request("contacts", "push", "contacts", book(UserSettings.getInstance().getHashedPhone(), carol.hash));

        ListView list = contactsTab(main);
        Harness.waitUntil("Bob listed", () -> row(list, "Contact +44" + bob.phone) != null);
        click(list, row(list, "Contact +44" + bob.phone));
        // nextStarted yields the intent the row click started. Building the activity from it gives
        // the profile the extras the app passed.
        ContactProfileActivity profile = Robolectric.buildActivity(ContactProfileActivity.class,
                Harness.nextStarted(ContactProfileActivity.class)).setup().get();
        ListView friends = (ListView) profile.findViewById(R.id.profile_list_view);
        Harness.waitUntil("Carol among Bob's friends", () -> row(friends, "Carol") != null);
        assertEquals("Contact +44" + bob.phone, text(profile.getWindow().getDecorView(), R.id.contact_profile_name));
        assertEquals("Male", text(profile.getWindow().getDecorView(), R.id.contact_profile_gender));
        assertEquals("1 friends on Beep", text(profile.getWindow().getDecorView(), R.id.contact_profile_contacts));
        assertEquals(1, ((ViewPager) profile.findViewById(R.id.contact_profile_photos)).getAdapter().getCount());
        // A friend's subtitle is 14sp: 28 pixels on this screen of density 2.
        assertEquals(28f, ((TextView) row(friends, "Carol").findViewById(R.id.contact_status_message)).getTextSize(), 0.5f);

        click(friends, row(friends, "Carol"));
        ContactFriendProfileActivity fof = Robolectric.buildActivity(ContactFriendProfileActivity.class,
                Harness.nextStarted(ContactFriendProfileActivity.class)).setup().get();
        View header = fof.getWindow().getDecorView();
        assertEquals("Carol", text(header, R.id.contact_profile_name));
        assertEquals("Known by Contact", text(header, R.id.contact_profile_notification_text));
    }

    /** B's profile, with B's gender left empty, shows None; pulling it asks for B's friends again and lists a new one. */
    @Test
    public void friendProfileRefreshesByPull() throws Exception {
        Harness.Peer bob = Harness.Peer.signUp("Bob");
        // The gender is set to an empty string, and the profile is expected to show "None" for it.
        bob.request("me", "update", "profile", map("gender", ""));
        MainActivity main = Harness.signUpApp("Alice", "+44" + bob.phone);
        long me = UserSettings.getInstance().getHashedPhone();
        bob.request("contacts", "push", "contacts", book(me));
        ListView list = contactsTab(main);
        Harness.waitUntil("Bob listed", () -> row(list, "Contact +44" + bob.phone) != null);
        click(list, row(list, "Contact +44" + bob.phone));
        ContactProfileActivity profile = Robolectric.buildActivity(ContactProfileActivity.class,
                Harness.nextStarted(ContactProfileActivity.class)).setup().get();
        ListView friends = (ListView) profile.findViewById(R.id.profile_list_view);
        assertEquals("None", text(profile.getWindow().getDecorView(), R.id.contact_profile_gender));

        // Carol and Bob's new push both come after the profile opened, so only the pull can bring
        // Carol into the list.
        Harness.Peer carol = Harness.Peer.signUp("Carol", bob.hash);
        bob.request("contacts", "push", "contacts", book(carol.hash));
        pull(friends);
        Harness.waitUntil("Carol after pull", () -> row(friends, "Carol") != null);
    }

    /** The contact menu, open while the screen is recreated (turned), still opens the chat. */
    @Test
    public void contactMenuAfterTheScreenIsRecreated() throws Exception {
        Harness.Peer bob = Harness.Peer.signUp("Bob");
        Harness.signUpApp("Alice", "+44" + bob.phone);
        bob.request("contacts", "push", "contacts", book(UserSettings.getInstance().getHashedPhone()));
        // A separate controller lets the test recreate MainActivity. The activity returned by
        // signUpApp is not used.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        ListView list = contactsTab(screen.get());
        Harness.waitUntil("Bob listed", () -> row(list, "Contact +44" + bob.phone) != null);
        // Reads the adapter position that row stored in the tag.
        int position = (Integer) row(list, "Contact +44" + bob.phone).getTag(R.id.contact_username);
        // The listener is called directly with a null view, and the position is also passed as the
        // id.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        // Idles the looper so the dialog fragment is attached before the recreate.
        menu(screen);
        screen.recreate();
        // After recreate, screen.get() returns the new activity, and the dialog is looked up again
        // by its tag there.
        menu(screen).findViewById(R.id.contact_menu_chat).performClick();
        Harness.nextStarted(ChatActivity.class);
    }

    // --- helpers ---

    private static List<Map<String, Object>> book(long... hashes) {
        // Each hash becomes one entry; for example, hash 42 gives name "Contact 42" and phone
        // "42".
        List<Map<String, Object>> list = new ArrayList<>();
        for (long hash : hashes) {
            list.add(map("name", "Contact " + hash, "phone", "" + hash));
        }
        return list;
    }

    /**
     * Pairs consecutive arguments as key then value. An odd count throws
     * ArrayIndexOutOfBoundsException on the last key, and a repeated key keeps its last value.
     */
    private static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            m.put((String) keyValues[i], keyValues[i + 1]);
        }
        return m;
    }

    /** The peer adds a cover photo, as the app's upload does (raw body, owner in x-phone). */
    private static void uploadPhoto(Harness.Peer peer) throws Exception {
        // The decoded bytes are passed to the peer's upload together with the header pair
        // x-upload-type = photo.
        peer.upload(Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="),
                "x-upload-type", "photo");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> friendOf(Harness.Peer peer, long hash) throws Exception {
        // Sends a friends request and then waits for the reply whose id is empty. That reply's
        // body is a list of friend maps.
        peer.send("contacts", "friends");
        for (Object o : (List<Object>) peer.await("contacts", "friends", p -> "".equals(p.get("id"))).get("body")) {
            Map<String, Object> f = (Map<String, Object>) o;
            // Reads the hash through Number so the match works whichever numeric type the parsed
            // body holds. No match throws an AssertionError.
            if (((Number) f.get("hashed_phone")).longValue() == hash) {
                return f;
            }
        }
        throw new AssertionError("not a friend of the peer: " + hash);
    }

    /** Shows the Contacts tab and returns its list. */
    private static ListView contactsTab(MainActivity main) {
        ((ViewPager) main.findViewById(R.id.tabs_pager)).setCurrentItem(1);
        // The pager may not have built the Contacts page yet, so the test waits until its list
        // exists.
        Harness.waitUntil("contacts tab", () -> main.findViewById(R.id.contacts_list_view) != null);
        return (ListView) main.findViewById(R.id.contacts_list_view);
    }

    /** The contact menu, once the main looper has drawn it. */
    private static View menu(ActivityController<MainActivity> screen) {
        // Runs pending main-looper tasks so the dialog's view exists before getView is called.
        shadowOf(Looper.getMainLooper()).idle();
        return ((DialogFragment) screen.get().getSupportFragmentManager().findFragmentByTag("ContactMenuDialog")).getView();
    }

    /** The row (as the list's adapter renders it) whose title is the given text, or null. */
    private static View row(ListView list, String title) {
        // Starts after the header views so headers are never matched. Passing a null convertView
        // renders a fresh view for each position.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            View view = list.getAdapter().getView(i, null, list);
            if (title.equals(text(view, R.id.contact_username))) {
                // Stores the adapter position, keyed by the username id, for click and the
                // long-click test.
                view.setTag(R.id.contact_username, i);
                return view;
            }
        }
        return null;
    }

    private static void click(ListView list, View row) {
        int position = (Integer) row.getTag(R.id.contact_username);
        // Clicks with the item id the adapter reports for that position.
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
    }

    private static String text(View view, int id) {
        // A missing view or TextView yields "", so waitUntil predicates can compare text without
        // null checks.
        TextView text = view == null ? null : (TextView) view.findViewById(id);
        return text == null ? "" : text.getText().toString();
    }

    /** A downward drag on the list, as a user pulls to refresh. */
    private static void pull(ListView list) {
        // Walks up the parents until it reaches the PullToRefreshLayout, which must be an ancestor
        // of the list.
        ViewGroup layout = (ViewGroup) list.getParent();
        while (!(layout instanceof PullToRefreshLayout)) {
            layout = (ViewGroup) layout.getParent();
        }
        int[] at = new int[2];
        int[] origin = new int[2];
        list.getLocationInWindow(at);
        layout.getLocationInWindow(origin);
        // The list's offset within the layout plus 10 pixels, so the touch lands just inside the
        // list's top-left corner in the layout's coordinates.
        float x = at[0] - origin[0] + 10, y = at[1] - origin[1] + 10;
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves, 10 ms and 60 pixels apart, drag 600 pixels by t + 100. The UP follows at t +
        // 120 at the same depth.
        for (int i = 1; i <= 10; i++) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + i * 60, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y + 600, 0));
        // The refresh must already be running once the gesture ends.
        assertTrue("pull started a refresh", ((PullToRefreshLayout) layout).isRefreshing());
    }

    /** The text of the next share the app started. */
    private static String nextShare() {
        Intent next;
        // Each call consumes started intents, skipping any that are not sends, until it reaches
        // the first share.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (Intent.ACTION_SEND.equals(next.getAction())) {
                return next.getStringExtra(Intent.EXTRA_TEXT);
            }
        }
        throw new AssertionError("no share started");
    }

    /** A share target in the com.whatsapp package, which the invite looks for. */
    private static void whatsAppInstalled() {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.whatsapp";
        info.activityInfo.name = "com.whatsapp.ContactPicker";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = "com.whatsapp";
        // The target is registered for ACTION_SEND with type text/plain, so only a plain-text send
        // resolves to it.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(send, info);
    }
}
