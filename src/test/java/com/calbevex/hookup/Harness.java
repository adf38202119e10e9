package com.calbevex.hookup;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.calbevex.hookup.activities.IntroActivity;
import com.calbevex.hookup.activities.MainActivity;
import com.calbevex.hookup.activities.ProfileSetupActivity;
import com.calbevex.hookup.activities.RegisterActivity;
import com.calbevex.hookup.activities.StartUpActivity;
import com.calbevex.hookup.app.AddressBookManager;
import com.calbevex.hookup.app.BeepApplication;
import com.calbevex.hookup.app.Country;
import com.calbevex.hookup.app.UserSettings;
import com.calbevex.hookup.app.db.ChatManager;
import com.calbevex.hookup.app.db.ContactManager;
import com.calbevex.hookup.app.db.DatabaseManager;
import com.calbevex.hookup.app.db.HookupManager;
import com.calbevex.hookup.app.db.PhotoManager;
import com.calbevex.hookup.app.db.QuestionManger;
import com.calbevex.hookup.app.db.RecommendationManager;
import com.calbevex.hookup.app.db.StatusMessageManager;
import com.calbevex.hookup.util.NotificationCenter;
import com.calbevex.hookup.util.Utilities;
import com.calbevex.hookup.websocket.WebSocketManager;

import com.calbevex.hookup.app.Config;
import com.calbevex.hookup.util.AppUtilities;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;

import standin.ChatServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Test support: the stand-in server, waiting on the app's threads, and a peer user on the wire. */
public final class Harness {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final AtomicLong NUMBERS = new AtomicLong(System.nanoTime() / 1000 % 1000000);

    private Harness() {
    }

    /** Makes sure the stand-in server runs where the app looks for it (hookup.server). */
    public static synchronized String server() throws Exception {
        String url = System.getProperty("hookup.server");
        if (url == null) {
            url = ChatServer.start(0);
            System.setProperty("hookup.server", url);
        } else {
            URI uri = URI.create(url);
            try (Socket ignored = new Socket(uri.getHost(), uri.getPort())) {
                return url; // already running (in this or another Robolectric sandbox)
            } catch (java.io.IOException notRunning) {
                ChatServer.start(uri.getPort());
            }
        }
        return url;
    }

    /**
     * Forgets the app's singletons (settings, database, socket, observers) so that the next test's
     * application starts as a fresh install; call it after each test that ran the app.
     */
    public static void reset() throws Exception {
        // Closed as if in the background, so that the app does not reconnect (and re-create the
        // singletons with this test's settings) after they are forgotten.
        ((BeepApplication) RuntimeEnvironment.getApplication()).onBecameBackground();
        waitUntil("the socket to close", () -> {
            WebSocketManager.getInstance().close();
            return !WebSocketManager.getInstance().isConnecting() && !WebSocketManager.getInstance().isConnected();
        });
        // Lets the packets already received finish on the app's queues, which would re-create them.
        for (Utilities.DispatchQueue queue : new Utilities.DispatchQueue[]{Utilities.globalQueue, Utilities.stageQueue, Utilities.globalQueue}) {
            CountDownLatch done = new CountDownLatch(1);
            queue.postRunnable(done::countDown);
            waitUntil("the app's queues", () -> done.getCount() == 0);
        }
        // Its ping timer would otherwise act on the next test's socket.
        java.lang.reflect.Method stopTimer = WebSocketManager.class.getDeclaredMethod("stopTimer");
        stopTimer.setAccessible(true);
        stopTimer.invoke(WebSocketManager.getInstance());
        for (Class<?> type : new Class<?>[]{WebSocketManager.class, UserSettings.class, DatabaseManager.class,
                ChatManager.class, ContactManager.class, QuestionManger.class, HookupManager.class, PhotoManager.class,
                StatusMessageManager.class, RecommendationManager.class, AddressBookManager.class, NotificationCenter.class}) {
            Field field = type.getDeclaredField(type == NotificationCenter.class ? "Instance" : "instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        // ContactManager keeps built queries in statics, bound to the forgotten database.
        for (String query : new String[]{"friendsQuery", "friendsNotificationQuery", "connectedThroughQuery", "contactFriendQuery"}) {
            Field field = ContactManager.class.getDeclaredField(query);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** A UK mobile number that no other test uses: 7900 xxxxxx. */
    public static String newPhone() {
        return "7900" + String.format("%06d", NUMBERS.incrementAndGet() % 1000000);
    }

    /** Runs the main looper (and its clock) until the condition holds, or fails after 60 s. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Signs the app's own user up as a new user does: the launcher, the intro, the register screen
     * (UK number, confirm), activation, login and the profile set-up, up to the main screen. The
     * device's address book holds the given numbers. Returns the main screen, logged in.
     */
    public static MainActivity signUpApp(String name, String... addressBook) throws Exception {
        server();
        // A device has its shared storage mounted; the app keeps its media folder there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        BeepApplication.createDir();
        AddressBook.numbers = addressBook;
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // The Facebook SDK's ad-id lookup binds a Play service that Robolectric connects with a null binder.
        app.declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        Robolectric.buildActivity(StartUpActivity.class).setup();
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, app.getNextStartedActivity()).setup().get();
        intro.findViewById(R.id.intro_button).performClick();
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, app.getNextStartedActivity()).setup().get();
        for (Country country : Country.COUNTRIES) {
            if (country.getIso().equals("gb")) {
                ((BeepApplication) RuntimeEnvironment.getApplication()).setCurrentCountry(country);
            }
        }
        ((EditText) register.findViewById(R.id.phoneNumber)).setText(newPhone());
        register.findViewById(R.id.loginButton).performClick();
        shownAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // As a user does: activates once the intro shows the codes, stored in full by then (1002).
        waitUntil("the intro to ask for activation", () -> ((TextView) intro.findViewById(R.id.intro_button))
                .getText().toString().equals(intro.getString(R.string.intro_activate)));
        intro.findViewById(R.id.intro_button).performClick();
        ProfileSetupActivity setup = Robolectric.buildActivity(ProfileSetupActivity.class,
                nextStarted(ProfileSetupActivity.class)).setup().get();
        ((EditText) setup.findViewById(R.id.profile_name)).setText(name);
        ((EditText) setup.findViewById(R.id.profile_email)).setText(name.toLowerCase().replace(' ', '.') + "@example.com");
        setup.findViewById(R.id.done_button).performClick();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, nextStarted(MainActivity.class)).setup().get();
        waitUntil("login", () -> WebSocketManager.getInstance().isReady());
        return main;
    }

    /** Waits until the app holds the peer as a mutual friend (friend type 2), whom the friend lists show. */
    public static void waitForMutualFriend(Peer peer) {
        waitUntil(peer.phone + " as a mutual friend", () -> ContactManager.getInstance().findByHashedPhone(peer.hash) != null
                && ContactManager.getInstance().findByHashedPhone(peer.hash).isMutualFriend());
    }

    /** The latest alert dialog, once the main looper has drawn it as a device does. */
    public static android.app.AlertDialog shownAlert() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Runs the body with the app offline: its socket closed (the peer is told) and its connection
     * queue held, so it reconnects only once the body is done.
     */
    public static void whileOffline(Peer peer, Step body) throws Exception {
        CountDownLatch connection = new CountDownLatch(1);
        Utilities.stageQueue.postRunnable(() -> {
            try {
                connection.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        try {
            WebSocketManager.getInstance().close();
            peer.await("contacts", "presence", p -> Boolean.FALSE.equals(peer.body(p).get("status")));
            body.run();
        } finally {
            connection.countDown();
        }
    }

    /** A test step that may throw. */
    public interface Step {
        void run() throws Exception;
    }

    /**
     * Runs the step with the app's background loads (AsyncTask) held, runs the main looper until a
     * load is seen to start, then lets the loads finish without running the main looper: their
     * results wait there while the screen still shows what it showed before.
     */
    public static void loadBehindScreen(Step step, String what, BooleanSupplier started) throws Exception {
        CountDownLatch hold = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        try {
            step.run();
            waitUntil(what, started);
        } finally {
            hold.countDown();
        }
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await();
    }

    /** The texts a view shows, its children's included, joined by "|". */
    public static String texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return String.join("|", texts);
    }

    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString().trim());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Waits for the app to start an activity of that class and returns its intent. */
    public static Intent nextStarted(Class<? extends Activity> type) {
        final Intent[] found = new Intent[1];
        waitUntil(type.getSimpleName() + " to start", () -> {
            Intent next;
            while (found[0] == null && (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The device's address book: one contact per number given to signUpApp. */
    public static class AddressBook extends ContentProvider {
        static String[] numbers = new String[0];

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor rows = new MatrixCursor(new String[]{Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER, Email.ADDRESS});
            if (uri.equals(Phone.CONTENT_URI)) {
                for (int i = 0; i < numbers.length; i++) {
                    rows.addRow(new Object[]{i + 1L, "Contact " + numbers[i], numbers[i], null});
                }
            }
            return rows;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Another user of the app, speaking the app's protocol directly to the stand-in server. */
    public static final class Peer extends WebSocketClient {
        public final String phone;
        public final long hash;
        private final List<Map<String, Object>> inbox = new ArrayList<>();
        private String challenge;

        private Peer(String phone, long hash, Map<String, String> headers) throws Exception {
            super(URI.create(server().replaceFirst("^http", "ws") + "/chat/"), headers);
            this.phone = phone;
            this.hash = hash;
        }

        /** Registers, activates and logs in a new user with a UK number; its address book holds the given hashes. */
        public static Peer signUp(String name, long... contacts) throws Exception {
            String phone = newPhone();
            long hash = AppUtilities.hashValue("44" + phone);
            Map<String, String> headers = new HashMap<>();
            headers.put("x-app-id", Config.getAppId());
            headers.put("x-app-secret", Config.getAppSecret());
            headers.put("x-app-device", "android");
            headers.put("x-app-countrycode", "44");
            headers.put("x-app-hashed-phone", "" + hash);
            headers.put("x-app-phone", phone);
            headers.put("x-app-version", Config.getAppVersion());
            Peer peer = new Peer(phone, hash, headers);
            peer.connectBlocking();
            peer.challenge = (String) peer.body(peer.await("auth", "challenge")).get("value");
            Map<String, Object> reg = peer.body(peer.request("auth", "register"));
            String code = (String) reg.get("code");
            post("/activate", "code=" + code + "&phone=44" + phone);
            Map<String, Object> token = peer.body(peer.request("auth", "access_token", "code", code,
                    "request_code", reg.get("request_code")));
            String hashed = AppUtilities.md5(token.get("access_token") + "." + peer.challenge + "." + Config.getAppSecret());
            peer.request("auth", "login", "hash", hashed);
            Map<String, Object> profile = new HashMap<>();
            profile.put("name", name);
            peer.request("me", "update", "profile", profile);
            List<Map<String, Object>> book = new ArrayList<>();
            for (long contact : contacts) {
                Map<String, Object> entry = new HashMap<>();
                entry.put("name", "Contact " + contact);
                entry.put("phone", "" + contact);
                book.add(entry);
            }
            peer.request("contacts", "push", "contacts", book);
            return peer;
        }

        /** Sends a packet (key/value pairs at the top level) and waits for the reply of the same class/action. */
        public Map<String, Object> request(String cls, String action, Object... keyValues) throws Exception {
            send(cls, action, keyValues);
            return await(cls, action);
        }

        public void send(String cls, String action, Object... keyValues) throws Exception {
            Map<String, Object> packet = new LinkedHashMap<>();
            packet.put("class", cls);
            packet.put("action", action);
            packet.put("id", "");
            for (int i = 0; i < keyValues.length; i += 2) {
                packet.put((String) keyValues[i], keyValues[i + 1]);
            }
            send(JSON.writeValueAsString(packet));
        }

        public Map<String, Object> await(String cls, String action) throws InterruptedException {
            return await(cls, action, p -> true);
        }

        /** Waits up to 60 s for a packet of that class/action matching the test, and takes it from the inbox. */
        public synchronized Map<String, Object> await(String cls, String action, Predicate<Map<String, Object>> test)
                throws InterruptedException {
            long end = System.currentTimeMillis() + 60000;
            while (true) {
                for (Map<String, Object> packet : inbox) {
                    if (cls.equals(packet.get("class")) && action.equals(packet.get("action")) && test.test(packet)) {
                        inbox.remove(packet);
                        return packet;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    throw new AssertionError("peer got no " + cls + "/" + action + "; inbox: " + inbox);
                }
                wait(left);
            }
        }

        /** Uploads a file over HTTP as the app does (raw body, owner in x-phone, other headers as name/value pairs); returns its file id. */
        @SuppressWarnings("unchecked")
        public String upload(byte[] bytes, String... headers) throws Exception {
            HttpURLConnection http = (HttpURLConnection) new URL(server() + "/upload").openConnection();
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/binary");
            http.setRequestProperty("x-phone", "" + hash);
            for (int i = 0; i < headers.length; i += 2) {
                http.setRequestProperty(headers[i], headers[i + 1]);
            }
            try (OutputStream out = http.getOutputStream()) {
                out.write(bytes);
            }
            assertEquals(200, http.getResponseCode());
            return (String) JSON.readValue(http.getInputStream(), Map.class).get("id");
        }

        @SuppressWarnings("unchecked")
        public Map<String, Object> body(Map<String, Object> packet) {
            return (Map<String, Object>) packet.get("body");
        }

        @Override
        @SuppressWarnings("unchecked")
        public synchronized void onMessage(String message) {
            try {
                inbox.add(JSON.readValue(message, Map.class));
                notifyAll();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
        }

        @Override
        public void onError(Exception ex) {
        }
    }

    /** POSTs a form to the stand-in's HTTP backend and returns the reply's text. */
    public static String post(String path, String form) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(server() + path).openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = http.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
