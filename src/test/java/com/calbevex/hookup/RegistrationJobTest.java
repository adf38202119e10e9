/*
 * Drives the app's first-run flow through Robolectric against a chat server the harness starts:
 * start-up screen, intro, number entry, verification, profile setup and a later restart. Screens
 * are chained by hand. Each activity is built from the intent the previous one started, so the
 * steps in openIntro and registerApp must run in that order. State lives in the UserSettings and
 * WebSocketManager singletons and in the application's started-activity queue. Asynchronous server
 * replies are awaited by polling that state with Harness.waitUntil.
 */
package com.calbevex.hookup;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calbevex.hookup.activities.IntroActivity;
import com.calbevex.hookup.activities.MainActivity;
import com.calbevex.hookup.activities.ProfileSetupActivity;
import com.calbevex.hookup.activities.RegisterActivity;
import com.calbevex.hookup.activities.SelectCountryActivity;
import com.calbevex.hookup.activities.StartUpActivity;
import com.calbevex.hookup.app.BeepApplication;
import com.calbevex.hookup.app.Country;
import com.calbevex.hookup.app.UserSettings;
import com.calbevex.hookup.websocket.WebSocketManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job: register a number, verify it and log in, set up the profile; and the second start of an
 * activated user. Each test is a new install with its own number.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationJobTest {

    /**
     * Harness.reset runs after every test, passed or failed, so the next test does not inherit
     * this one's singletons or server state.
     */
    @After
    public void tearDown() throws Exception {
        Harness.reset();
    }

    /**
     * The en-rIE qualifier runs the test with an English/Ireland locale, which is why the register
     * screen first shows Ireland.
     */
    @Test
    @Config(qualifiers = "en-rIE")
    public void registersTheNumberOfThePickedCountry() throws Exception {
        IntroActivity intro = openIntro();
        intro.findViewById(R.id.intro_button).performClick();
        ActivityController<RegisterActivity> register = Robolectric.buildActivity(RegisterActivity.class,
                Harness.nextStarted(RegisterActivity.class)).setup();
        // No SIM: the screen starts on the country of the phone's language.
        assertEquals(country("ie").getTitle(), text(register.get(), R.id.countryName));

        register.get().findViewById(R.id.countryName).performClick();
        SelectCountryActivity select = Robolectric.buildActivity(SelectCountryActivity.class,
                Harness.nextStarted(SelectCountryActivity.class)).setup().get();
        // The picker's row position is taken as the index in Country.COUNTRIES, so this relies on
        // the list showing countries in that array's order; the same index is passed as position
        // and id.
        int uk = Arrays.asList(Country.COUNTRIES).indexOf(country("gb"));
        ((ListView) select.findViewById(R.id.contacts_list_view)).performItemClick(null, uk, uk);
        assertTrue(select.isFinishing());
        // The country fields are read only after the register screen is paused and resumed, as it
        // would be when the picker closes over it.
        register.pause().resume();
        assertEquals("+44", text(register.get(), R.id.countryCode));
        assertEquals(country("gb").getTitle(), text(register.get(), R.id.countryName));

        // Both rejections come back through the same alert: an empty field, then a two-digit
        // number shown with the +44 prefix of the picked country.
        assertEquals("Please enter your phone number.", submit(register.get(), ""));
        assertEquals("+44 12 is not a valid phone number.", submit(register.get(), "12"));
        // Neither rejected number leaves a challenge recorded on the socket manager.
        assertNull(WebSocketManager.getInstance().getLastChallenge());

        String phone = Harness.newPhone();
        // The confirmation shows the number split after its fourth digit; for example, 1234567890
        // appears as "+44 1234 567890".
        assertTrue(submit(register.get(), phone).contains("+44 " + phone.substring(0, 4) + " " + phone.substring(4)));
        // Confirming sends the registration; what follows happens asynchronously, hence the wait
        // below.
        Harness.shownAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The condition needs a stored code and also the intro text carrying that same code.
        Harness.waitUntil("the verification step", () -> isRegistered()
                && text(intro, R.id.intro_text).contains(UserSettings.getInstance().getRegistrationCode()));
        // The stored number drops the plus sign and the space: "44" followed by the digits typed.
        assertEquals("44" + phone, UserSettings.getInstance().getFormattedTelNumber());
        assertEquals("United Kingdom", UserSettings.getInstance().getCountry());
        assertFalse(UserSettings.getInstance().isActivated());
    }

    @Test
    public void verifiesTheNumberAndLogsIn() throws Exception {
        IntroActivity intro = registerApp();
        intro.findViewById(R.id.intro_button).performClick();
        // Only the started intent is consumed here; the setup screen itself is never built in this
        // test.
        Harness.nextStarted(ProfileSetupActivity.class);
        assertTrue(UserSettings.getInstance().isActivated());
        assertTrue(WebSocketManager.getInstance().isReady());
        assertTrue(intro.isFinishing());
        // The burst after login is answered: every request gets its reply.
        Harness.waitUntil("the replies to the burst", () -> unanswered().isEmpty());
    }

    /** With the backend unreachable, the activation's failure is shown (the next test starts the server again). */
    @Test
    public void activationThatFailsOnTheNetworkIsShown() throws Exception {
        IntroActivity intro = registerApp();
        // Stopping the server only after registration means that only the activation request meets
        // the unreachable backend.
        standin.ChatServer.stop();
        intro.findViewById(R.id.intro_button).performClick();
        // Polls until the last shown alert is visible and its message equals the
        // intro_activation_failed string resource.
        Harness.waitUntil("the failure shown", () -> Harness.shownAlert().isShowing() && intro.getString(R.string.intro_activation_failed)
                .equals(shadowOf(Harness.shownAlert()).getMessage().toString()));
        assertFalse(UserSettings.getInstance().isActivated());
    }

    @Test
    public void setsUpTheProfileAndShowsItsNameOnTheMainScreen() throws Exception {
        IntroActivity intro = registerApp();
        intro.findViewById(R.id.intro_button).performClick();
        ProfileSetupActivity setup = Robolectric.buildActivity(ProfileSetupActivity.class,
                Harness.nextStarted(ProfileSetupActivity.class)).setup().get();

        // Done with both fields empty yields the alert and keeps the screen open.
        setup.findViewById(R.id.done_button).performClick();
        assertEquals("Please enter your name and email.",
                shadowOf(Harness.shownAlert()).getMessage().toString());
        assertFalse(setup.isFinishing());

        ((EditText) setup.findViewById(R.id.profile_name)).setText("Ann Lee");
        ((EditText) setup.findViewById(R.id.profile_email)).setText("ann@example.com");
        setup.findViewById(R.id.gender_male_view).performClick();
        setup.findViewById(R.id.done_button).performClick();
        // Building MainActivity from the next started intent is the check that Done left the setup
        // screen.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, Harness.nextStarted(MainActivity.class)).setup();
        MainActivity main = controller.get();
        Harness.waitUntil("login", () -> WebSocketManager.getInstance().isReady());
        assertEquals(3, ((ViewPager) main.findViewById(R.id.tabs_pager)).getAdapter().getCount());
        assertEquals("Ann Lee", text(main, R.id.profile_username));
        // The phone is turned, so the screen is made again; the menu key on the Profile tab still reaches it.
        MainActivity turned = controller.recreate().get();
        // Idling the main looper runs the work the recreated activity posted before the key is
        // sent.
        shadowOf(Looper.getMainLooper()).idle();
        // The key-down comes first so that the key-up completes a press; the key-up's return value
        // tells whether the screen handled the menu key.
        turned.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertTrue(turned.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU)));

        // Another user sees the profile the server got.
        Harness.Peer other = Harness.Peer.signUp("Other");
        // The other user looks the app user up by hashed phone, sent as a decimal string; the map
        // under "profile" is what the server stored from the setup screen.
        Map<String, Object> profile = (Map<String, Object>) other.body(other.request("contacts", "info",
                "hash", "" + UserSettings.getInstance().getHashedPhone())).get("profile");
        assertEquals("Ann Lee", profile.get("user_name"));
        assertEquals("male", profile.get("gender"));
        other.close();
    }

    @Test
    public void activatedUserStartsOnTheMainScreenAndLogsInWithTheStoredToken() throws Exception {
        Harness.signUpApp("Bob Stone");
        String token = UserSettings.getInstance().getAccessToken();
        String code = UserSettings.getInstance().getRegistrationCode();
        // Closing the socket and waiting for isReady to drop ensures the later isReady comes from
        // a new login rather than the old connection.
        WebSocketManager.getInstance().close();
        Harness.waitUntil("the socket to close", () -> !WebSocketManager.getInstance().isReady());

        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Each call pops one intent; the loop ends on null, so the intent read after the start-up
        // screen is the one it started.
        while (app.getNextStartedActivity() != null) {
            // forgets the screens opened so far
        }
        Robolectric.buildActivity(StartUpActivity.class).setup();
        Intent next = app.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        Harness.waitUntil("login", () -> WebSocketManager.getInstance().isReady());
        // Unchanged token and code show the restart logged in with the stored credentials instead
        // of registering again.
        assertEquals(token, UserSettings.getInstance().getAccessToken());
        assertEquals(code, UserSettings.getInstance().getRegistrationCode());
        assertEquals("Bob Stone", text(main, R.id.profile_username));
    }

    /**
     * Starts the server, then the start-up screen, and builds the intro from the intent that
     * screen started.
     */
    private static IntroActivity openIntro() throws Exception {
        Harness.server();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // The Facebook SDK's ad-id lookup binds a Play service that Robolectric connects with a null binder.
        app.declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        Robolectric.buildActivity(StartUpActivity.class).setup();
        return Robolectric.buildActivity(IntroActivity.class, Harness.nextStarted(IntroActivity.class)).setup().get();
    }

    /** A new user registers a UK number; returns the intro screen at the verification step. */
    private static IntroActivity registerApp() throws Exception {
        IntroActivity intro = openIntro();
        intro.findViewById(R.id.intro_button).performClick();
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class,
                Harness.nextStarted(RegisterActivity.class)).setup().get();
        ((BeepApplication) RuntimeEnvironment.getApplication()).setCurrentCountry(country("gb"));
        submit(register, Harness.newPhone());
        Harness.shownAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Returns once a registration code is stored; the intro handed back is the instance opened
        // first.
        Harness.waitUntil("the verification step", RegistrationJobTest::isRegistered);
        return intro;
    }

    /** Types the number, presses the login button and returns the dialog's text. */
    private static String submit(RegisterActivity register, String phone) {
        ((EditText) register.findViewById(R.id.phoneNumber)).setText(phone);
        register.findViewById(R.id.loginButton).performClick();
        // Validation errors and the confirmation both come back as the message of the alert shown
        // last.
        return shadowOf(Harness.shownAlert()).getMessage().toString();
    }

    /** The action and class of each request the app sent that has had no reply yet (from the app's log). */
    private static List<String> unanswered() {
        List<String> open = new ArrayList<>();
        // Log lines are read in order. For example, "Sending packet:
        // {"class":"me","action":"get"}" adds "get me", and a later "Received: " line with the
        // same action and class and status 200 removes it.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("WebsocketManager(production)")) {
            // Lines with neither prefix are left unchanged by replaceFirst, which is how the check
            // below recognises and skips them.
            String json = item.msg.replaceFirst("^(Sending packet|Received): ", "");
            // The challenge comes unasked; presence is a notice with no reply.
            if (json.equals(item.msg) || json.contains("\"challenge\"") || json.contains("\"presence\"")) {
                continue;
            }
            // Each replaceAll keeps only the captured value; where a field is absent, the whole
            // json stays in that half of the key.
            String key = json.replaceAll(".*\"action\":\"(\\w+)\".*", "$1") + " " + json.replaceAll(".*\"class\":\"(\\w+)\".*", "$1");
            if (item.msg.startsWith("Sending")) {
                open.add(key);
            } else {
                // A reply with any status but 200 fails the test with the packet's text; remove
                // drops one matching key, so two sends with the same action and class need two
                // replies.
                assertTrue(json, json.contains("\"status\":200"));
                open.remove(key);
            }
        }
        return open;
    }

    private static boolean isRegistered() {
        // A non-empty registration code counts as registered, whether or not the number has been
        // activated.
        return !UserSettings.getInstance().getRegistrationCode().isEmpty();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * A linear search by ISO code; an unknown code fails the test with an AssertionError carrying
     * that code.
     */
    private static Country country(String iso) {
        for (Country country : Country.COUNTRIES) {
            if (country.getIso().equals(iso)) {
                return country;
            }
        }
        throw new AssertionError(iso);
    }
}
