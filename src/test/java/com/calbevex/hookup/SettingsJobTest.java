/*
 * Exercises the settings screens reached from the main screen's menu. The app user signs up
 * through Harness, and tests about friends add a second user, Bob, on his own connection. Screens
 * are chained by hand: open taps a row by title, pauses the current screen and builds the next
 * from its started intent. back destroys a screen and resumes the one below it. Rows and check
 * marks are read by asking the list adapter for fresh row views. Server-side effects are checked
 * through Bob's requests or a second login. roundTrip and restart wait on a sentinel
 * total-contacts value that the server's me/get answer overwrites.
 */
package com.calbevex.hookup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calbevex.hookup.activities.AboutActivity;
import com.calbevex.hookup.activities.BlockedContactsActivity;
import com.calbevex.hookup.activities.ContactProfileActivity;
import com.calbevex.hookup.activities.EditSettingsValueActivity;
import com.calbevex.hookup.activities.MainActivity;
import com.calbevex.hookup.activities.NewStatusMessageActivity;
import com.calbevex.hookup.activities.PrivateContactActivity;
import com.calbevex.hookup.activities.SelectContactActivity;
import com.calbevex.hookup.activities.SelectCountryActivity;
import com.calbevex.hookup.activities.SettingsActivity;
import com.calbevex.hookup.activities.StartUpActivity;
import com.calbevex.hookup.activities.StatusMessagesActivity;
import com.calbevex.hookup.app.Config;
import com.calbevex.hookup.app.Country;
import com.calbevex.hookup.app.UserSettings;
import com.calbevex.hookup.app.db.ContactManager;
import com.calbevex.hookup.app.db.QuestionManger;
import com.calbevex.hookup.util.AppUtilities;
import com.calbevex.hookup.util.SettingsItemType;
import com.calbevex.hookup.websocket.WebSocketManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screens opened from the Profile tab's menu, against the stand-in server: profile
 * values, 21 Questions preferences, status messages, blocked and private contacts, feedback and about.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {

    /**
     * The current main screen. It is set by signUpApp, friends or restart, and openSettings and
     * menuDialog need it.
     */
    private MainActivity main;
    /**
     * The second user, set only by friends(); null in tests that never call it.
     */
    private Harness.Peer bob;
    /**
     * The app user's hashed phone, read right after sign-up in friends().
     */
    private long me;

    @After
    public void tearDown() throws Exception {
        // Harness.reset runs after every test so that each test starts from a fresh install.
        Harness.reset();
    }

    /** Username, email, gender, age range and country changed through their screens survive a restart. */
    @Test
    public void profileValuesShownAndKeptByTheServer() throws Exception {
        main = Harness.signUpApp("Alice");
        ActivityController<SettingsActivity> profile = open(openSettings(), "Profile", SettingsActivity.class);

        ActivityController<EditSettingsValueActivity> edit = open(profile, "Username", EditSettingsValueActivity.class);
        // An empty value is refused with an alert and the edit screen stays open, so the next type
        // call reuses the same screen.
        type(edit, "");
        assertEquals("Settings value cannot be empty", shadowOf(Harness.shownAlert()).getMessage().toString());
        assertFalse(edit.get().isFinishing());
        type(edit, "Alicia");
        back(edit, profile);
        // The same screen type serves Email; a value without "@" is refused.
        type(edit = open(profile, "Email", EditSettingsValueActivity.class), "alicia.example.org");
        assertEquals("Valid email address required.", shadowOf(Harness.shownAlert()).getMessage().toString());
        type(edit, "alicia@example.org");
        back(edit, profile);

        ActivityController<SettingsActivity> gender = open(profile, "Gender", SettingsActivity.class);
        click(gender, "Female");
        // Gender is a single choice: after the tap, only the tapped row carries a check mark.
        assertEquals(Collections.singletonList("Female"), checked(gender));
        back(gender, profile);
        ActivityController<SettingsActivity> age = open(profile, "Age range", SettingsActivity.class);
        click(age, "26-30");
        // Two taps in a row leave only the last age range checked.
        click(age, "20-25");
        assertEquals(Collections.singletonList("20-25"), checked(age));
        back(age, profile);

        ActivityController<SelectCountryActivity> countries = open(profile, "Country", SelectCountryActivity.class);
        ListView list = (ListView) countries.get().findViewById(R.id.contacts_list_view);
        int france = Arrays.asList(Country.COUNTRIES).indexOf(country("fr"));
        // The position is the country's index in Country.COUNTRIES, so the picker list must keep
        // that array's order.
        list.performItemClick(null, france, 0);
        back(countries, profile);
        // The details show gender in lower case, although the choice row reads "Female".
        List<String> expected = Arrays.asList("Username: Alicia", "Email: alicia@example.org", "Gender: female",
                "Age range: 20-25", "Country: " + country("fr").getTitle());
        // containsAll tolerates extra rows such as Status; the failure message prints every row.
        assertTrue(rows(profile).toString(), rows(profile).containsAll(expected));

        // What a fresh login gets from the server.
        Map<String, Object> server = freshLoginProfile();
        // Each value is checked as the server returns it to a separate login with the app's stored
        // token.
        assertEquals("Alicia", server.get("user_name"));
        assertEquals("alicia@example.org", server.get("email"));
        assertEquals("female", server.get("gender"));
        assertEquals("20-25", server.get("age_range"));
        assertEquals(country("fr").getTitle(), server.get("country"));

        // The app restarted: the profile comes back from me/get and is shown again.
        restart();
        // The screen is built directly with the profile mode extra, so its rows come from what the
        // restarted app loaded, not from the earlier screen.
        profile = Robolectric.buildActivity(SettingsActivity.class,
                new Intent().putExtra("mode", SettingsActivity.PROFILE_SETTINGS)).setup();
        assertTrue(rows(profile).toString(), rows(profile).containsAll(expected));
    }

    /** Each 21 Questions toggle is stored on its own and sent; the server then pushes friends' questions or not. */
    @Test
    public void questionPreferencesAreStoredAndSent() throws Exception {
        friends();
        ActivityController<SettingsActivity> questions = open(openSettings(), "21 Questions", SettingsActivity.class);
        // For a new user all four question toggles start checked.
        assertEquals(Arrays.asList("Asked", "Contributed", "Favorited", "Friends"), checked(questions));

        click(questions, "Friends");
        click(questions, "Contributed");
        assertEquals(Arrays.asList("Asked", "Favorited"), checked(questions));
        // Each toggle is stored under its own SettingsItemType, so turning off two of them leaves
        // ASKED on.
        assertFalse(UserSettings.getInstance().getQuestionsSettings(SettingsItemType.FRIENDS));
        assertFalse(UserSettings.getInstance().getQuestionsSettings(SettingsItemType.CONTRIBUTED));
        assertTrue(UserSettings.getInstance().getQuestionsSettings(SettingsItemType.ASKED));
        // The me/get answer arrives after the preference packets, so the server holds Friends off
        // before Bob asks.
        roundTrip();
        // The q_id from Bob's ask reply is the key used later to look the question up in
        // QuestionManger.
        String muted = (String) bob.body(bob.request("questions", "ask", "q", "Tea or coffee?", "ref", "r1", "type", "text")).get("q_id");

        click(questions, "Friends");
        assertTrue(checked(questions).contains("Friends"));
        roundTrip();
        String heard = (String) bob.body(bob.request("questions", "ask", "q", "Cats or dogs?", "ref", "r2", "type", "text")).get("q_id");
        Harness.waitUntil("the friend's question", () -> QuestionManger.getInstance().findByQuestionId(heard) != null);
        // This is checked only after the later question arrived, so a push of the earlier one
        // would already have landed.
        assertNull(QuestionManger.getInstance().findByQuestionId(muted));
    }

    /** A custom status is written, another one is picked from the list, and a friend sees it. */
    @Test
    public void statusMessagesWrittenPickedAndSeenByFriends() throws Exception {
        friends();
        ActivityController<SettingsActivity> profile = open(openSettings(), "Profile", SettingsActivity.class);
        ActivityController<StatusMessagesActivity> statuses = open(profile, "Status", StatusMessagesActivity.class);
        for (String text : new String[]{"At the beach", "Working"}) {
            // Menu item 1 on the status list opens the screen for writing a new status.
            shadowOf(statuses.get()).clickMenuItem(1);
            ActivityController<NewStatusMessageActivity> write = Robolectric.buildActivity(NewStatusMessageActivity.class,
                    Harness.nextStarted(NewStatusMessageActivity.class)).setup();
            write.get().findViewById(R.id.done_button).performClick();
            // Done with an empty text shows the alert; the writer is filled and submitted again
            // below.
            assertEquals("Type your status message to continue", shadowOf(Harness.shownAlert()).getMessage().toString());
            ((EditText) write.get().findViewById(R.id.new_question_text)).setText(text);
            write.get().findViewById(R.id.done_button).performClick();
            assertTrue(write.get().isFinishing());
        }
        ListView list = (ListView) statuses.get().findViewById(R.id.status_list_view);
        // Three rows means the two written statuses plus one already listed; the selected text
        // must follow the last one written.
        Harness.waitUntil("both statuses", () -> list.getAdapter().getCount() == 3 && "Working".equals(activeStatus(statuses)));
        assertEquals("friend sees the custom status", "Working", statusOfMe(bob));

        // Position 1 is expected to hold "At the beach", the first status written.
        list.performItemClick(null, 1, 0);
        Harness.waitUntil("the picked status on top", () -> "At the beach".equals(activeStatus(statuses)));
        assertEquals("At the beach", statusOfMe(bob));
        back(statuses, profile);
        // The Profile settings row reflects the picked status after the list screen closes.
        assertTrue(rows(profile).contains("Status: At the beach"));
    }

    /** A status written in another script, alike in its first letters to the one before, is kept as a new status. */
    @Test
    public void statusMessageInAnotherScriptKeptApart() throws Exception {
        main = Harness.signUpApp("Alice");
        ActivityController<StatusMessagesActivity> statuses = open(open(openSettings(), "Profile", SettingsActivity.class),
                "Status", StatusMessagesActivity.class);
        // The two statuses share their opening word and differ only after the comma.
        for (String text : new String[]{"Привет, Ann", "Привет, Bob"}) {
            shadowOf(statuses.get()).clickMenuItem(1);
            ActivityController<NewStatusMessageActivity> write = Robolectric.buildActivity(NewStatusMessageActivity.class,
                    Harness.nextStarted(NewStatusMessageActivity.class)).setup();
            ((EditText) write.get().findViewById(R.id.new_question_text)).setText(text);
            write.get().findViewById(R.id.done_button).performClick();
        }
        // Passes only if the second status becomes the active one instead of being taken for the
        // first.
        Harness.waitUntil("the second status", () -> "Привет, Bob".equals(activeStatus(statuses)));
    }

    /** Blocking from the contact menu (confirmed) and a friend's profile; the list unblocks. */
    @Test
    public void blockListAndUnblock() throws Exception {
        friends();
        main.showContactMenuDialog(bob.hash, "Bob", 0, null);
        // Both checks are needed: the fragment is found by tag before its view exists.
        Harness.waitUntil("the contact menu", () -> menuDialog() != null && menuDialog().getView() != null);
        menuDialog().getView().findViewById(R.id.contact_menu_block).performClick();
        AlertDialog confirm = Harness.shownAlert();
        assertTrue(shadowOf(confirm).getMessage().toString().startsWith("Are you sure you want to block "));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.waitUntil("blocked", () -> ContactManager.getInstance().findByHashedPhone(bob.hash).isBlocked());
        // friend_type is read from Bob's side of the server, after the block.
        assertEquals(7, ((Number) profileOf(bob, me).get("friend_type")).intValue());

        // Built directly with Bob's hash as the "id" extra; this instance stays alive for the
        // block from its menu at the end.
        ContactProfileActivity friend = Robolectric.buildActivity(ContactProfileActivity.class,
                new Intent(main, ContactProfileActivity.class).putExtra("id", bob.hash)).setup().get();
        friend.findViewById(R.id.contact_profile_chat).performClick();
        assertEquals("Unblock user to chat!", shadowOf(Harness.shownAlert()).getMessage().toString());

        ActivityController<SettingsActivity> settings = openSettings();
        // The row's details use the singular for one contact and the plural for zero.
        assertTrue(rows(settings).contains("Blocked Contacts: 1 contact blocked"));
        ActivityController<BlockedContactsActivity> blocked = open(settings, "Blocked Contacts", BlockedContactsActivity.class);
        ListView list = (ListView) blocked.get().findViewById(R.id.contacts_list_view);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        // Tapping the blocked row asks for confirmation; the positive button unblocks.
        Harness.shownAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.waitUntil("unblocked", () -> list.getAdapter().getCount() == 0);
        assertEquals(3, ((Number) profileOf(bob, me).get("friend_type")).intValue());
        back(blocked, settings);
        assertTrue(rows(settings).contains("Blocked Contacts: 0 contacts blocked"));

        // Menu item 10 on the still-alive profile screen blocks Bob again, independently of the
        // contact menu.
        shadowOf(friend).clickMenuItem(10);
        Harness.waitUntil("blocked from the profile", () -> ContactManager.getInstance().findByHashedPhone(bob.hash).isBlocked());
        assertEquals(7, ((Number) profileOf(bob, me).get("friend_type")).intValue());
    }

    /** Contacts picked in SelectContactActivity (from the Private Contacts row) become private: listed, and the server stops hookups through them. */
    @Test
    public void privateContactsPicked() throws Exception {
        friends();
        ActivityController<PrivateContactActivity> priv = open(openSettings(), "Private Contacts", PrivateContactActivity.class);
        ListView list = (ListView) priv.get().findViewById(R.id.contacts_listview);
        // The visible private_info view marks the loaded, still-empty list.
        Harness.waitUntil("the empty list", () -> priv.get().findViewById(R.id.private_info).getVisibility() == View.VISIBLE);

        // Menu item 11 opens the contact picker as a started intent.
        shadowOf(priv.get()).clickMenuItem(11);
        Intent intent = Harness.nextStarted(SelectContactActivity.class);
        ActivityController<SelectContactActivity> select = Robolectric.buildActivity(SelectContactActivity.class, intent).setup();
        ListView friends = (ListView) select.get().findViewById(R.id.contacts_list_view);
        // Bob is the only friend, so exactly one row can be picked.
        Harness.waitUntil("the friends to pick", () -> friends.getAdapter().getCount() == 1);
        friends.performItemClick(null, 0, 0);
        select.get().findViewById(R.id.done_button).performClick();

        Harness.waitUntil("Bob listed as private", () -> list.getAdapter().getCount() == 1);
        assertEquals(5, ContactManager.getInstance().findByHashedPhone(bob.hash).getFriendType().intValue());
        assertEquals(false, profileOf(bob, me).get("allow_hookups"));
    }

    /** Send Feedback opens the mail composer to the feedback address; About shows the version. */
    @Test
    public void feedbackAndAbout() throws Exception {
        main = Harness.signUpApp("Alice");
        ActivityController<SettingsActivity> settings = openSettings();
        click(settings, "Send Feedback");
        Intent chooser;
        // Pops started intents until the chooser, skipping any started before it. If the queue
        // runs out, chooser is null and getAction throws, failing the test.
        do {
            chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (!Intent.ACTION_CHOOSER.equals(chooser.getAction()));
        // The mail intent is wrapped inside the chooser as EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        // In a mailto URI the scheme-specific part is the address itself.
        assertEquals(Config.getFeedbackEmail(), mail.getData().getSchemeSpecificPart());

        assertTrue(rows(settings).contains("About: Version " + Config.getAppVersion()));
        ActivityController<AboutActivity> about = open(settings, "About", AboutActivity.class);
        assertEquals("Version " + Config.getAppVersion(), ((TextView) about.get().findViewById(R.id.about_version)).getText().toString());
    }

    // ---- helpers ----

    /** Bob and the app's user Alice have each other in their address books. */
    private void friends() throws Exception {
        // Bob signs up first so his number exists to go into the app user's address book.
        bob = Harness.Peer.signUp("Bob");
        // Bob's number, with the +44 prefix, is the extra argument to the app user's sign-up.
        main = Harness.signUpApp("Alice", "+44" + bob.phone);
        me = UserSettings.getInstance().getHashedPhone();
        // Bob pushes the app user's hashed phone, as a decimal string, as his single contact so
        // that the friendship runs both ways.
        bob.request("contacts", "push", "contacts", Collections.singletonList(Collections.singletonMap("phone", "" + me)));
        Harness.waitForMutualFriend(bob);
    }

    /** The Profile tab's menu, Settings. */
    private ActivityController<SettingsActivity> openSettings() {
        // Menu item 17 on the main screen starts Settings.
        shadowOf(main).clickMenuItem(17);
        return Robolectric.buildActivity(SettingsActivity.class, Harness.nextStarted(SettingsActivity.class)).setup();
    }

    /** Taps the row with that title; the screen it opens comes up and this one pauses. */
    private static <T extends Activity> ActivityController<T> open(ActivityController<? extends Activity> from, String row, Class<T> type) {
        click(from, row);
        // The source is paused so it sits underneath like real navigation; back resumes it.
        from.pause();
        return Robolectric.buildActivity(type, Harness.nextStarted(type)).setup();
    }

    /** The screen closed (or is left with back) and the one under it shows again. */
    private static void back(ActivityController<? extends Activity> screen, ActivityController<? extends Activity> under) {
        // Screens that finished themselves, such as after Done, get no back press.
        if (!screen.get().isFinishing()) {
            screen.get().onBackPressed();
        }
        // The screen is driven to destroyed before the one under it resumes and rebuilds its rows.
        screen.pause().stop().destroy();
        under.resume();
        // The condition is always true, so this waits no longer than waitUntil's own first check.
        Harness.waitUntil("the screen back", () -> true);
    }

    private static void type(ActivityController<EditSettingsValueActivity> edit, String text) {
        ((EditText) edit.get().findViewById(R.id.settings_value)).setText(text);
        edit.get().findViewById(R.id.done_button).performClick();
        // Idling the main looper lets the alert or the finish triggered by Done happen before the
        // caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(ActivityController<? extends Activity> screen, String title) {
        ListView list = (ListView) screen.get().findViewById(R.id.settings_listview);
        List<String> rows = rows(screen);
        for (int i = 0; i < rows.size(); i++) {
            // Matching on the title plus ":" requires the whole title: "Gender" matches "Gender:
            // female" but not a row titled "Gender type".
            if (rows.get(i).startsWith(title + ":")) {
                list.performItemClick(null, i, 0);
                Harness.waitUntil("the row's action", () -> true);
                return;
            }
        }
        // When no row matches, the failure lists every row title with its details.
        throw new AssertionError("no row " + title + " in " + rows);
    }

    /** The settings rows as "Title: details". */
    private static List<String> rows(ActivityController<? extends Activity> screen) {
        ListView list = (ListView) screen.get().findViewById(R.id.settings_listview);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a new row for each position, so rows off
            // screen are read too.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.settings_title)).getText() + ": "
                    + ((TextView) row.findViewById(R.id.settings_details)).getText());
        }
        return rows;
    }

    /** Titles of the rows that show a check mark. */
    private static List<String> checked(ActivityController<? extends Activity> screen) {
        ListView list = (ListView) screen.get().findViewById(R.id.settings_listview);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // A row counts as checked when its image view is visible.
            if (row.findViewById(R.id.settings_imageview).getVisibility() == View.VISIBLE) {
                titles.add(((TextView) row.findViewById(R.id.settings_title)).getText().toString());
            }
        }
        return titles;
    }

    private static String activeStatus(ActivityController<StatusMessagesActivity> statuses) {
        return ((TextView) statuses.get().findViewById(R.id.status_message_selected_text)).getText().toString();
    }

    private DialogFragment menuDialog() {
        // Returns null until the contact menu dialog has been added under that tag.
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("ContactMenuDialog");
    }

    private static Country country(String iso) {
        for (Country country : Country.COUNTRIES) {
            if (country.getIso().equals(iso)) {
                return country;
            }
        }
        throw new AssertionError(iso);
    }

    /** Waits until the server has answered the app's packets sent so far (a me/get behind them). */
    private static void roundTrip() {
        // -5 is a sentinel that the server's me/get answer overwrites. Once the value changes, the
        // packets sent before that request have been answered, provided the reply never stores -5.
        UserSettings.getInstance().saveTotalContacts(-5);
        WebSocketManager.getInstance().requestUserProfile();
        Harness.waitUntil("the server's answer", () -> UserSettings.getInstance().getTotalContacts() != -5);
    }

    /** A user's profile as the peer's contacts/info gets it. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> profileOf(Harness.Peer peer, long hash) throws Exception {
        return (Map<String, Object>) peer.body(peer.request("contacts", "info", "hash", "" + hash)).get("profile");
    }

    /** The app user's status as a friend's friend list shows it. */
    @SuppressWarnings("unchecked")
    private String statusOfMe(Harness.Peer friend) throws Exception {
        friend.send("contacts", "friends");
        // The reply awaited is the contacts/friends packet whose id is the empty string; its body
        // is the list of friend profiles.
        for (Object o : (List<Object>) friend.await("contacts", "friends", p -> "".equals(p.get("id"))).get("body")) {
            Map<String, Object> profile = (Map<String, Object>) o;
            // hashed_phone is read through Number, so either integer type from JSON parsing
            // compares correctly.
            if (((Number) profile.get("hashed_phone")).longValue() == me) {
                return (String) profile.get("status_id");
            }
        }
        // Null when the app user is not in the friend's list.
        return null;
    }

    /** The app user's me/get at a fresh login: a second connection with the app's stored token. */
    private static Map<String, Object> freshLoginProfile() throws Exception {
        UserSettings settings = UserSettings.getInstance();
        // The headers repeat the app's identity: app id and secret, device, a fixed country code
        // 44, and the stored phone and hashed phone.
        Map<String, String> headers = new HashMap<>();
        headers.put("x-app-id", Config.getAppId());
        headers.put("x-app-secret", Config.getAppSecret());
        headers.put("x-app-device", "android");
        headers.put("x-app-countrycode", "44");
        headers.put("x-app-hashed-phone", "" + settings.getHashedPhone());
        headers.put("x-app-phone", settings.getTelNumber());
        headers.put("x-app-version", Config.getAppVersion());
        // The three-argument Peer constructor is reached by reflection and made accessible before
        // use.
        Constructor<Harness.Peer> make = Harness.Peer.class.getDeclaredConstructor(String.class, long.class, Map.class);
        make.setAccessible(true);
        Harness.Peer login = make.newInstance(settings.getTelNumber(), settings.getHashedPhone(), headers);
        login.connectBlocking();
        // The server sends a challenge first; its value is part of the login hash.
        String challenge = (String) login.body(login.await("auth", "challenge")).get("value");
        Map<String, Object> reply = login.request("auth", "login", "hash",
                AppUtilities.md5(settings.getAccessToken() + "." + challenge + "." + Config.getAppSecret()));
        assertEquals(200, ((Number) reply.get("status")).intValue());
        Map<String, Object> profile = login.body(login.request("me", "get", "full", true));
        // The second connection is closed before the profile is returned, leaving the app's own
        // socket as the only one open.
        login.closeBlocking();
        return profile;
    }

    /** The app is started again from its launcher: it logs in with the stored token and gets me/get. */
    private void restart() throws Exception {
        WebSocketManager.getInstance().close();
        Harness.waitUntil("the socket to close", () -> !WebSocketManager.getInstance().isReady());
        // Sets the sentinel so that the wait below also covers the me/get answer after login.
        UserSettings.getInstance().saveTotalContacts(-5);
        // For an activated user, start-up starts MainActivity, and that new instance replaces
        // main.
        Robolectric.buildActivity(StartUpActivity.class).setup();
        main = Robolectric.buildActivity(MainActivity.class, Harness.nextStarted(MainActivity.class)).setup().get();
        Harness.waitUntil("login and me/get", () -> WebSocketManager.getInstance().isReady()
                && UserSettings.getInstance().getTotalContacts() != -5);
    }
}
