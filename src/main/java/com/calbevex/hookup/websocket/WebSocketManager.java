/*
 * Keeps one websocket connection to the chat server and turns app requests into protocol packets.
 * start() queues startWsConnection on Utilities.stageQueue. That method needs a phone number and
 * country code, adds identity headers and passes the library's result to onWsCompleted, which
 * registers this object for incoming strings and end of stream. Incoming text is parsed into a
 * WebSocketPacket and broadcast through NotificationCenter. Outgoing packets go through
 * sendPacket, which writes only while connected; otherwise it starts a connection and drops the
 * packet. The connected and connecting flags are shared by the queue, the socket callbacks and the
 * ping timer, and every send or receive restarts a 59-second timer that pings, reconnects or
 * closes.
 */
package com.calbevex.hookup.websocket;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.calbevex.hookup.app.BeepApplication;
import com.calbevex.hookup.app.Config;
import com.calbevex.hookup.app.UserSettings;
import com.calbevex.hookup.app.db.ChatManager;
import com.calbevex.hookup.app.db.ContactManager;
import com.calbevex.hookup.models.ChatMessage;
import com.calbevex.hookup.models.Contribution;
import com.calbevex.hookup.models.Question;
import com.calbevex.hookup.models.UserContact;
import com.calbevex.hookup.util.AppUtilities;
import com.calbevex.hookup.util.NotificationCenter;
import com.calbevex.hookup.util.SettingsItemType;
import com.calbevex.hookup.util.Utilities;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpRequest;
import com.koushikdutta.async.http.WebSocket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Manager that keeps the chat websocket connection and sends protocol packets.
 */
public class WebSocketManager implements WebSocket.StringCallback, CompletedCallback {

    public static final String TAG = "WebsocketManager";

    /**
     * The socket from the last successful connect. It is null before that and after close();
     * sendPacket treats null as a reason to start a new connection.
     */
    private WebSocket webSocket;
    /**
     * Set from outside this class. While it is null, each ping tick closes the socket instead of
     * pinging or reconnecting.
     */
    private String lastChallenge;
    private boolean hasConnectedBefore;
    /**
     * connected and connecting are cleared together on every error, close and end path. start()
     * and sendPacket read them to decide whether to open a socket, wait, or write.
     */
    private boolean connected;
    private boolean connecting;
    /**
     * Changed only through setIsReady or setReady. Presence packets are withheld while it is
     * false, and the ping task reconnects only when this is also false.
     */
    private boolean isReady;
    private String sessionId;
    /**
     * Grows only through inrementLoginAttempts; no method in this class sets it back.
     */
    private int loginAttempts = 0;

    public static final int MAX_ATTEMPTS = 5;
    private AsyncHttpRequest ws_req;

    /**
     * Subprotocol name passed with the request to the library's websocket call.
     */
    public static final String WS_PROTO = "ws-proto";
    /**
     * Evaluated once when the class loads, so every connection attempt uses the same address.
     */
    public static final String url = Config.serverUrl("https://dev.chat.example/chat/");

    public static final String STATUS = "status";
    public static final String ERROR = "error";
    public static final String BODY = "body";
    public static final String ACTION = "action";
    public static final String PACKETID = "id";
    public static final String ACTIONCLASS = "class";


    /**
     * Created with the object but given no task until the first resetTimer. stopTimer cancels it
     * and nulls it, so the field stays null from a disconnect until the next send or receive.
     */
    Timer pingTimer = new Timer();
    PingTask pingTask;

    public enum ActionClass {
        ERROR {
            @Override
            public String toString() {
                return "error";
            }
        }, CONTACTS {
            @Override
            public String toString() {
                return "contacts";
            }
        }, AUTH {
            @Override
            public String toString() {
                return "auth";
            }
        }, HOOKUP {
            @Override
            public String toString() {
                return "hookup";
            }
        }, MESSAGE {
            @Override
            public String toString() {
                return "message";
            }
        },
        ALERT {
            @Override
            public String toString() {
                return "alert";
            }
        },
        ME {
            public String toString() {
                return "me";
            }
        },
        FILES {
            public String toString() {
                return "files";
            }
        }, PHOTOS {
            public String toString() {
                return "photos";
            }
        },
        STATUS {
            public String toString() {
                return "status";
            }
        },
        QUESTIONS {
            public String toString() {
                return "questions";
            }
        }
    }

    /**
     * Operation within a category. toString gives the snake_case wire string, e.g. LUCKY_STATUS
     * gives "lucky_status". SUBSCRIBE is the only constant whose string differs from its name: it
     * gives "subscribed".
     */
    public enum Action {
        CHALLENGE, LOGIN, REGISTER, ACCESS_TOKEN, REVOKE, REFRESH, PUSH, NO_HOOKUP, FRIENDS, BLOCK, UNBLOCK, INVITE, PROFILE, FRIEND_FRIENDS, LUCKY, LUCKY_STATUS, PRESENCE, SEND, GET, CANCEL, ACCEPT, REJECT, PULL, CONNECTIONS, DELETE, UPDATE, FILE_ID, CONFIRM, LIKE, FAVORITE, DETAILS, RECEIVED, DELIVERED, RECOMMEND, ADD, ASK, CONTRIBUTIONS,
        CONTRIBUTE, SUBSCRIBE, CONTRIBUTION_ALERT, FLAG, INTRO, INTRODUCTIONS, CONFIRM_INTRO, RESET, SETTINGS, TYPING, INFO;

        public String toString() {
            switch (this) {
                case CHALLENGE:
                    return "challenge";
                case LOGIN:
                    return "login";
                case REGISTER:
                    return "register";
                case ACCESS_TOKEN:
                    return "access_token";
                case REVOKE:
                    return "revoke";
                case REFRESH:
                    return "refresh";
                case PUSH:
                    return "push";
                case NO_HOOKUP:
                    return "no_hookup";
                case FRIENDS:
                    return "friends";
                case BLOCK:
                    return "block";
                case UNBLOCK:
                    return "unblock";
                case INVITE:
                    return "invite";
                case PROFILE:
                    return "profile";
                case FRIEND_FRIENDS:
                    return "friend_friends";
                case LUCKY:
                    return "lucky";
                case LUCKY_STATUS:
                    return "lucky_status";
                case PRESENCE:
                    return "presence";
                case SEND:
                    return "send";
                case GET:
                    return "get";
                case CANCEL:
                    return "cancel";
                case ACCEPT:
                    return "accept";
                case REJECT:
                    return "reject";
                case PULL:
                    return "pull";
                case CONNECTIONS:
                    return "connections";
                case DELETE:
                    return "delete";
                case UPDATE:
                    return "update";
                case FILE_ID:
                    return "file_id";
                case CONFIRM:
                    return "confirm";
                case LIKE:
                    return "like";
                case FAVORITE:
                    return "favorite";
                case DETAILS:
                    return "details";
                case RECEIVED:
                    return "received";
                case DELIVERED:
                    return "delivered";
                case RECOMMEND:
                    return "recommend";
                case ADD:
                    return "add";
                case ASK:
                    return "ask";
                case CONTRIBUTIONS:
                    return "contributions";
                case CONTRIBUTE:
                    return "contribute";
                case SUBSCRIBE:
                    return "subscribed";
                case CONTRIBUTION_ALERT:
                    return "contribution_alert";
                case FLAG:
                    return "flag";
                case INTRO:
                    return "intro";
                case INTRODUCTIONS:
                    return "introductions";
                case CONFIRM_INTRO:
                    return "confirm_intro";
                case RESET:
                    return "reset";
                case SETTINGS:
                    return "settings";
                case TYPING:
                    return "typing";
                case INFO:
                    return "info";
            }
            // Every constant has a case above, so no value reaches this line. Java still needs a
            // return after a switch that has no default.
            return null;
        }
    }

    public enum ConnectionStatus {
        CLOSE, OPENED, ERROR
    }

    private WebSocketManager(BeepApplication beepApplication) {
    }

    /**
     * Used by init and getInstance. It opens no connection; that waits for start().
     */
    public WebSocketManager() {
    }

    /**
     * Runs on the Timer thread every 59 s after the last traffic. The state checks read the
     * enclosing instance, while the actions go through getInstance().
     */
    class PingTask extends TimerTask {
        @Override
        public void run() {
            BeepApplication.Log(this.getClass().getSimpleName(), "Sending ping");
            // With no challenge recorded, the socket is closed rather than kept alive, and no
            // notification is posted.
            if (WebSocketManager.getInstance().getLastChallenge() == null) {
                WebSocketManager.getInstance().close();
            } else {
                // While the app is in the background nothing is sent, but the notification below
                // is still posted.
                if (!BeepApplication.IsBackground()) {
                    // Reconnects only when all three flags are false. If isReady is still true
                    // after a drop, the ping branch runs instead, and sendPing swallows the
                    // resulting failure.
                    if (!WebSocketManager.this.isConnecting() && !isConnected() && !isReady()) {
                        WebSocketManager.getInstance().start();
                    } else {
                        WebSocketManager.getInstance().sendPing();
                    }
                }
                // Posted on every tick that found a challenge, in the foreground or the
                // background.
                NotificationCenter.getInstance().postNotificationName(1027);
            }
        }
    }

    /**
     * Cancelling a java.util.Timer ends its thread and discards its scheduled task. The fields are
     * nulled so that resetTimer builds fresh ones.
     */
    private void stopTimer() {
        if (pingTimer != null) {
            pingTimer.cancel();
        }
        pingTimer = null;
        pingTask = null;
    }

    /**
     * A cancelled Timer cannot accept new tasks, so each reset replaces both the timer and the
     * task. Because this runs after every received string and every successful send, the first
     * ping comes 59 s after the last traffic and then every 59 s: traffic at 10 s gives ticks at
     * 69 s, 128 s, and so on.
     */
    private void resetTimer() {
        try {
            stopTimer();
            pingTimer = new Timer();
            pingTask = new PingTask();
            pingTimer.schedule(pingTask, 59000, 59000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // singleton
    private static WebSocketManager instance = null;

    /**
     * Creates the shared instance if none exists. getInstance does the same lazily, so calling
     * this first is optional.
     */
    public static void init() {
        if (instance == null)
            instance = new WebSocketManager();
    }

    public static WebSocketManager getInstance() {
        if (instance == null)
            instance = new WebSocketManager();
        return instance;
    }

    /**
     * Returns at once; the connect runs later on Utilities.stageQueue. Does nothing while already
     * connecting or connected.
     */
    public void start() {
        if (!connecting && !connected) {
            Log(TAG, "Starting ws connection...");
            Utilities.stageQueue.postRunnable(new Runnable() {
                @Override
                public void run() {
                    startWsConnection();
                }
            });

        }
    }

    /**
     * Calls written as Log(tag, message) reach this method, while Log.w(...) below still reaches
     * android.util.Log.
     */
    public static void Log(String TAG, String message) {
        BeepApplication.Log(TAG, message);
    }

    /**
     * Puts the app and user identity headers on the upgrade request, reading Config and
     * UserSettings afresh on each connect. The hashed phone is joined to an empty string, so any
     * value type, null included, is sent as text. Returns the same request object it was given.
     */
    private AsyncHttpRequest addHeaders(AsyncHttpRequest req) {

        Log(TAG, "Adding request headers....");
        Log(TAG, "Phone: " + UserSettings.getInstance().getTelNumber());
        req.addHeader("x-app-id", Config.getAppId());
        req.addHeader("x-app-secret", Config.getAppSecret());
        req.addHeader("x-app-device", "android");
        req.addHeader("x-app-countrycode", UserSettings.getInstance().getCountryCode());
        req.addHeader("x-app-hashed-phone", "" + UserSettings.getInstance().getHashedPhone());
        req.addHeader("x-app-req-code", UserSettings.getInstance().getRegistrationRequestCode());
        req.addHeader("x-app-phone", UserSettings.getInstance().getTelNumber());
        req.addHeader("x-app-version", Config.getAppVersion());

        return req;
    }

    /**
     * Re-checks the flags because they can change between start() posting this runnable and the
     * queue running it. Setting connecting before the asynchronous call stops a second start()
     * from opening another socket.
     */
    private void startWsConnection() {
        if (!connecting && !connected) {
            connecting = true;
            // A connection is tried only with a non-empty phone number and country code, which
            // also go into the headers. Otherwise both flags are reset so that a later start() can
            // try again.
            if (!TextUtils.isEmpty(UserSettings.getInstance().getTelNumber()) && !TextUtils.isEmpty(UserSettings.getInstance().getCountryCode())) {
                Log(TAG, "WS URL: " + url);
                ws_req = new AsyncHttpRequest(Uri.parse(url), "GET");
                addHeaders(ws_req);

                // The library calls back once, with either an exception or the socket; both cases
                // go to onWsCompleted.
                AsyncHttpClient.getDefaultInstance().websocket(ws_req, WS_PROTO, new AsyncHttpClient.WebSocketConnectCallback() {

                    @Override
                    public void onCompleted(Exception ex, WebSocket webSocket) {
                        onWsCompleted(ex, webSocket);
                    }
                });
            } else {
                connecting = false;
                connected = false;
                Log(TAG, "Cannot connect with null tel number: " + UserSettings.getInstance().getTelNumber() + " and country code: " + UserSettings.getInstance().getCountryCode());
            }
        }
    }

    /**
     * On failure, clears both flags and posts notification 1003 with no payload. On success,
     * stores the socket and wires three callbacks: strings go to onStringAvailable, end of stream
     * goes to onCompleted, and an inline handler covers close. connecting is cleared on every
     * path, so a success that delivers a null socket leaves both flags false. The ping timer is
     * not started here; it first runs after the first message received or sent.
     */
    public void onWsCompleted(Exception ex, WebSocket webSocket) {

        if (ex != null) {
            Log(TAG, "Error in ws");
            connected = false;
            connecting = false;
            NotificationCenter.getInstance().postNotificationName(1003);
            if (ex.getLocalizedMessage() != null) {
                Log(TAG, "Error during ws connection: " + ex.getLocalizedMessage());
            }
            ex.printStackTrace();
        } else {
            if (webSocket != null) {
                this.webSocket = webSocket;
                this.webSocket.setStringCallback(this);
                // Unlike onCompleted, this handler posts 1024 even when the exception is null, and
                // it leaves the ping timer running.
                this.webSocket.setClosedCallback(new CompletedCallback() {
                    @Override
                    public void onCompleted(Exception ex) {
                        connected = false;
                        connecting = false;
                        try {
                            Log(TAG, "Websocket closed " + (ex != null && ex.getMessage() != null ? ex.getMessage() : ""));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        NotificationCenter.getInstance().postNotificationName(1024, ex);
                    }
                });
                this.webSocket.setEndCallback(this);
                Log(TAG, "Web socket connected!");
                connected = true;
            }
            connecting = false;
        }

    }

    /**
     * Each frame restarts the ping timer before it is parsed. A frame that parses is posted as
     * notification 1001 with the WebSocketPacket as payload. A frame that fails to parse is logged
     * and dropped, so a bad frame never ends the connection.
     */
    @Override
    public void onStringAvailable(final String s) {
        Log(TAG, "Received: " + s);
        resetTimer();
        try {
            WebSocketPacket packet = WebSocketPacket.fromJsonString(s);
            NotificationCenter.getInstance().postNotificationName(1001, packet);
        } catch (Exception e) {
            Log(TAG, "Error processing packet: " + s);
            AppUtilities.logError(e);
        }
    }

    /**
     * End-of-stream callback registered through setEndCallback. It clears both flags so the next
     * start() or sendPacket reconnects, and posts 1024 only when there is an exception. It also
     * stops the ping timer, which stays off until the next send or receive resets it.
     */
    @Override
    public void onCompleted(Exception ex) {
        Log(TAG, "Disconnected: " + (ex != null && ex.getLocalizedMessage() != null ? ex.getLocalizedMessage() : "No exception"));
        connecting = false;
        connected = false;
        if (ex != null) {
            NotificationCenter.getInstance().postNotificationName(1024, ex);
        }
        stopTimer();
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return connecting;
    }


    public void setLastChallenge(String lastChallenge) {
        this.lastChallenge = lastChallenge;
    }

    public String getLastChallenge() {
        return lastChallenge;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * Sends a websocket ping frame. Any failure, including a null socket after close(), is caught
     * and ignored, which leaves reconnection to the next tick or send.
     */
    private void sendPing() {
        try {
            BeepApplication.Log(getClass().getSimpleName(), "Sending ping in ws");
            webSocket.ping("ping");
        } catch (Exception e) {

        }
    }

    /**
     * Serializes first; if toJson fails, json stays null and the queued runnable reports it as
     * empty. A packet is written only when connected is true. When idle, it calls start(); while
     * connecting, it just returns. In both cases the packet is dropped rather than queued, so
     * callers must send again once connected.
     */
    public void sendPacket(final WebSocketPacket packet) {

        String json = null;
        try {
            json = packet.toJson();
        } catch (Exception e) {
        }
        Log(TAG, "Sending json: " + json);
        if (!connected && !connecting) {
            start();
            return;
        } else if (!connected && connecting) {
            return;
        }

        final String finalJson = json;
        // The write runs on stageQueue, the queue that also runs startWsConnection. The socket is
        // checked again there because it may have closed in between.
        Utilities.stageQueue.postRunnable(new Runnable() {
            @Override
            public void run() {
                if (packet != null) {
                    if (webSocket != null) {
                        if (webSocket.isOpen()) {
                            if (finalJson != null && finalJson instanceof String && finalJson.length() > 0) {
                                try {
                                    Log(TAG, "Sending packet: " + finalJson);
                                    webSocket.send(finalJson);
                                    // A successful write pushes the next ping 59 s further out.
                                    resetTimer();
                                } catch (Exception e) {
                                    AppUtilities.logError(e);
                                }
                            } else {
                                Log.w(TAG, "Null or empty json");
                            }
                        } else {
                            // Both flags are reset first, because start() would otherwise see
                            // connected and do nothing.
                            Log.w(TAG, "Sending data while ws is not opened");
                            connected = false;
                            connecting = false;
                            start();
                        }
                    } else {
                        Log.w(TAG, "Sending data while ws is null");
                        // The flags are left unchanged here, so start() acts only if they are
                        // already clear.
                        start();
                    }
                } else {
                    Log.w(TAG, "Sending data while packet is null");
                }
            }

        });

    }


    /**
     * Reads unsynced contacts on Utilities.globalQueue and sends them as one CONTACTS/PUSH packet
     * with id "sync_contacts", each contact as a map of name and hashed phone text.
     * BeepApplication.lastSyncId becomes the id of the last contact in list order, not the
     * largest: ids 4, 9, 7 record 7. A null list sends an empty array and leaves lastSyncId
     * unchanged; an empty list sends an empty array and sets it to 0.
     */
    public void syncContacts() {
        Log(TAG, "Syncing contacts");

        Utilities.globalQueue.postRunnable(new Runnable() {
            @Override
            public void run() {
                List<UserContact> contacts = ContactManager.getInstance().unSyncedContacts();
                WebSocketPacket packet = new WebSocketPacket(ActionClass.CONTACTS, Action.PUSH, "sync_contacts");

                ArrayList<HashMap> contactsArray = new ArrayList<HashMap>();
                long lastId = 0;
                if (contacts != null) {

                    for (int i = 0; i < contacts.size(); i++) {
                        UserContact contact = contacts.get(i);
                        lastId = contact.getId();
                        HashMap details = new HashMap();
                        details.put("name", contact.getName());
                        details.put("phone", "" + contact.getHashedPhone());
                        contactsArray.add(details);
                    }
                    BeepApplication.lastSyncId = lastId;
                }
                packet.addValue("contacts", contactsArray);
                sendPacket(packet);
            }
        });


    }

    /**
     * A null or empty list sends nothing.
     */
    public void addNoHookupContacts(final ArrayList<String> hashedPhones) {
        if (hashedPhones != null && hashedPhones.size() > 0) {
            WebSocketPacket packet = new WebSocketPacket(ActionClass.CONTACTS, Action.NO_HOOKUP, "no_hookup");
            packet.addValue("contacts", hashedPhones);
            sendPacket(packet);
        }
    }

    /**
     * Converts each hash to decimal text, so {12, 34} becomes ["12", "34"]; a null element becomes
     * "null".
     */
    public void addNoHookupContacts(final Long[] hashedPhones) {
        if (hashedPhones != null && hashedPhones.length > 0) {
            ArrayList<String> contacts = new ArrayList<String>();
            for (Long h : hashedPhones)
                contacts.add(h + "");
            addNoHookupContacts(contacts);
        }
    }

    public int loginAttempts() {
        return loginAttempts;
    }

    public void inrementLoginAttempts() {
        loginAttempts++;
    }

    /**
     * Closes the socket if it is open, and always drops the reference. The flags are not changed
     * here; the close or end callbacks clear them when the socket fires them. Until then,
     * sendPacket still sees connected and finds a null socket.
     */
    public void close() {
        if (webSocket != null) {
            if (webSocket.isOpen()) {
                webSocket.close();
            }
        }
        webSocket = null;
    }

    /**
     * setIsReady and setReady write the same field.
     */
    public void setIsReady(boolean ready) {
        isReady = ready;
    }

    public void setReady(boolean ready) {
        this.isReady = ready;
    }

    /**
     * Sent without a packet id, with the token tagged as type "a".
     */
    public void sendPushToken(String gcmRegistrationId) {
        WebSocketPacket packet = new WebSocketPacket(ActionClass.ME, Action.PUSH);
        packet.addValue("token", gcmRegistrationId);
        packet.addValue("type", "a");
        sendPacket(packet);
    }

    public void requestMutualFeelings() {
        WebSocketPacket packet = new WebSocketPacket(ActionClass.CONTACTS, Action.LUCKY_STATUS, "feel_lucky_status");
        sendPacket(packet);
    }

    /**
     * The three hookup requests all use HOOKUP/GET. They differ in "type" (to, from, friends) and
     * in packet id, so their replies can be told apart by id.
     */
    public void requestHookupsToMe() {
        WebSocketPacket packet = new WebSocketPacket(ActionClass.HOOKUP, Action.GET, "get_hookups_to");
        packet.addValue("type", "to");
        sendPacket(packet);
    }

    public void requestChatMessages() {
        WebSocketPacket packet = new WebSocketPacket(ActionClass.MESSAGE, Action.GET, "get_chats");
        sendPacket(packet);
    }

    public void requestFriends() {
        WebSocketPacket packet = new WebSocketPacket(ActionClass.CONTACTS, Action.FRIENDS);
        packet.setPacketId("get_friends");
        sendPacket(packet);
    }

    /**
     * Only non-empty fields go into the profile. If all five are empty, no packet is sent.
     */
    public void updateUserProfile() {
        WebSocketPacket packet = new WebSocketPacket(ActionClass.ME, Action.UPDATE, "update_profile");
        PacketMap profile = new PacketMap();
        String name = UserSettings.getInstance().getName();
        Log(TAG, "Update profile name: " + name);
        if (!TextUtils.isEmpty(name)) {
            profile.put("name", name);
        }
        String email = UserSettings.getInstance().getEmail();
        if (!TextUtils.isEmpty(email)) {
            profile.put("email", email);
        }

        String gender = UserSettings.getInstance().getGender();
        if (!TextUtils.isEmpty(gender)) {
            profile.put("gender", gender);
        }

        String country_name = UserSettings.getInstance().getCountry();
        if (!TextUtils.isEmpty(country_name)) {
            profile.put("country", country_name);
        }

        String ageRange = UserSettings.getInstance().getAgeRange();
        if (!TextUtils.isEmpty(ageRange)) {
            profile.put("age_range", ageRange);
        }

        if (profile != null && profile.getMap() != null && profile.getMap().size() > 0) {
            packet.addValue("profile", profile.getMap());
            sendPacket(packet);
        }
    }

    /**
     * Sent without a packet id, unlike most requests here.
     */
    public void requestUserProfile() {
        WebSocketPacket packet = new WebSocketPacket(ActionClass.ME, Action.GET);
        packet.addValue("full", true);
        sendPacket(packet);
    }

    public boolean hasConnectedBefore() {
        return hasConnectedBefore;
    }

    /**
     * alert_id carries a single reference here. The array overload below sends the same keys with
     * an array of ids.
     */
    public void sendDeliveryNotification(String ref, String type, boolean delivered) {
        WebSocketPacket packet = new WebSocketPacket(ActionClass.ALERT, Action.RECEIVED);
        packet.addValue("alert_type", type);
        packet.addValue("delivered", delivered);
        packet.addValue("alert_id", ref);
        sendPacket(packet);
    }

    /**
     * A null hash sends nothing; otherwise the hash goes as decimal text.
     */
    public void requestFriendFriends(Long contactHash) {
        if (contactHash != null) {
            WebSocketPacket packet = new WebSocketPacket(ActionClass.CONTACTS, Action.FRIEND_FRIENDS, "get_friend_friends");
            packet.addValue("friend", contactHash + "");
            sendPacket(packet);
        }
    }

    /**
     * unsent is added only when save is true, so save = false leaves the key out rather than
     * sending false. message must not be null, since its getters run before any check.
     */
    public void sendMessage(ChatMessage message, boolean save) {
        WebSocketPacket packet = new WebSocketPacket(ActionClass.MESSAGE, Action.SEND);
        packet.addValue("content", message.getContent());
        packet.addValue("room_id", message.getRoomId());
        packet.addValue("ref", message.getMessageRef());
        packet.addValue("room_type", message.getRoomType());
        packet.addValue("type", message.getMessageType());

        if (save) {
            packet.addValue("unsent", save);
        }

        sendPacket(packet);
    }

    public void requestHookupsSent() {
        WebSocketPacket packet = new WebSocketPacket(ActionClass.HOOKUP, Action.GET, "get_hookups_from");
        packet.addValue("type", "from");
        sendPacket(packet);
    }

    public void requestHookupsThroughMe() {
        WebSocketPacket packet = new WebSocketPacket(ActionClass.HOOKUP, Action.GET, "get_hookups_through");
        packet.addValue("type", "friends");
        sendPacket(packet);
    }

    public void requestPhotoLikes() {
        WebSocketPacket packet = new WebSocketPacket(ActionClass.PHOTOS, Action.GET, "get_likes");
        packet.addValue("type", "likes");
        sendPacket(packet);
    }

    public void requestIntroductions() {
        WebSocketPacket packet = new WebSocketPacket(ActionClass.CONTACTS, Action.INTRODUCTIONS, "get_introduction");
        sendPacket(packet);
    }

    public void setHasConnectedBefore(boolean status) {
        hasConnectedBefore = status;
    }

    /**
     * feelings is sent as 1 or 0, and the friend hash as text; a null friend sends nothing.
     */
    public void requestGetLucky(Long friend, boolean feelings) {
        if (friend != null) {
            WebSocketPacket packet = new WebSocketPacket(ActionClass.CONTACTS, Action.LUCKY, "get_lucky");
            packet.addValue("feel", feelings ? 1 : 0);
            packet.addValue("friend", friend + "");
            sendPacket(packet);
        }
    }

    /**
     * hookupRef is both the packet id and the "ref" value, so the reply can be matched to this
     * request. friend is always ChatManager.BEEP_ROOM and friendfriend is the target contact. A
     * null contact or ref sends nothing.
     */
    public void requestHookupFromContact(Long contact, String hookupRef, boolean save) {
        if (contact != null && hookupRef != null) {
            WebSocketPacket packet = new WebSocketPacket(ActionClass.HOOKUP, Action.SEND, hookupRef);
            packet.addValue("ref", hookupRef);
            packet.addValue("friend", ChatManager.BEEP_ROOM + "");
            packet.addValue("friendfriend", contact + "");

            if (save) {
                packet.addValue("unsent", save);
            }

            sendPacket(packet);
        }
    }

    /**
     * A null or empty id array sends nothing.
     */
    public void acknowledgeDelivery(String[] ids) {
        if (ids != null && ids.length != 0) {
            WebSocketPacket packet = new WebSocketPacket(ActionClass.MESSAGE, Action.DELIVERED, "ack_delivery");
            packet.addValue("ids", ids);
            sendPacket(packet);
        }
    }

    public void sendDeliveryNotification(String[] ids, String type, boolean delivered) {
        WebSocketPacket packet = new WebSocketPacket(ActionClass.ALERT, Action.RECEIVED);
        packet.addValue("alert_type", type);
        packet.addValue("delivered", delivered);
        packet.addValue("alert_id", ids);
        sendPacket(packet);
    }

    /**
     * count is added only when download is true, and then it carries the boolean true; ts is
     * always sent.
     */
    public void requestQuestions(long last_timestamp, boolean download) {
        WebSocketPacket packet = new WebSocketPacket(ActionClass.QUESTIONS, Action.GET, "get_question");
        if (download) {
            packet.addValue("count", download);
        }
        packet.addValue("ts", last_timestamp);
        sendPacket(packet);
    }

    public void deletePhoto(String fileId) {
        WebSocketPacket packet = new WebSocketPacket(ActionClass.PHOTOS, Action.DELETE, "delete_photo");
        packet.addValue("file_id", fileId);
        sendPacket(packet);
    }

    /**
     * question must not be null; its content, ref and content type fill the packet.
     */
    public void askQuestion(Question question) {
        WebSocketPacket packet = new WebSocketPacket(ActionClass.QUESTIONS, Action.ASK, "ask_question");
        packet.addValue("q", question.getContent());
        packet.addValue("ref", question.getQuestionRef());
        packet.addValue("type", question.getContentType());
        sendPacket(packet);
    }

    public boolean isReady() {
        return isReady;
    }

    /**
     * A null question id sends nothing; ts is sent as given.
     */
    public void requestContributions(String questionId, long last_timestamp) {
        if (questionId != null) {
            WebSocketPacket packet = new WebSocketPacket(ActionClass.QUESTIONS, Action.CONTRIBUTIONS, "get_contributions");
            packet.addValue("q_id", questionId);
            packet.addValue("ts", last_timestamp);
            sendPacket(packet);
        }
    }

    public void sendContribution(Contribution contribution) {
        WebSocketPacket packet = new WebSocketPacket(ActionClass.QUESTIONS, Action.CONTRIBUTE, "contribute_answer");
        packet.addValue("content", contribution.getContent());
        packet.addValue("q_id", contribution.getQuestionId());
        packet.addValue("ref", contribution.getContributionRef());
        packet.addValue("type", contribution.getContentType());
        sendPacket(packet);
    }

    /**
     * A null room id sends nothing; start is sent as a boolean.
     */
    public void sentTypingNotification(String roomId, boolean start) {
        if (roomId != null) {
            WebSocketPacket packet = new WebSocketPacket(ActionClass.ALERT, Action.TYPING, "typing_alert");
            packet.addValue("room", roomId);
            packet.addValue("start", start);
            sendPacket(packet);
        }
    }

    /**
     * Needs a non-empty status id. customMessage is sent as given, including null.
     */
    public void activateStatusMessage(String statusId, String customMessage) {
        if (statusId != null && !TextUtils.isEmpty(statusId)) {
            WebSocketPacket packet = new WebSocketPacket(ActionClass.STATUS, Action.ADD);
            packet.addValue("status_id", statusId);
            packet.addValue("content", customMessage);
            sendPacket(packet);
        }
    }

    /**
     * A null hash sends nothing; otherwise it goes as decimal text through addStringValue.
     */
    public void blockContact(Long contactHash) {
        if (contactHash != null) {
            WebSocketPacket packet = new WebSocketPacket(ActionClass.CONTACTS, Action.BLOCK);
            packet.addStringValue("contact", contactHash + "");
            sendPacket(packet);
        }
    }

    public void unblockContact(Long contactHash) {
        if (contactHash != null) {
            WebSocketPacket packet = new WebSocketPacket(ActionClass.CONTACTS, Action.UNBLOCK);
            packet.addStringValue("contact", contactHash.toString() + "");
            sendPacket(packet);
        }
    }

    /**
     * Sends four flags read from UserSettings. The wire keys differ from the setting names:
     * CONTRIBUTED goes under "answered" and FAVORITED under "fav".
     */
    public void updateQuestionsSettings() {
        WebSocketPacket packet = new WebSocketPacket(ActionClass.QUESTIONS, Action.SETTINGS);
        packet.addValue("asked", UserSettings.getInstance().getQuestionsSettings(SettingsItemType.ASKED));
        packet.addValue("fav", UserSettings.getInstance().getQuestionsSettings(SettingsItemType.FAVORITED));
        packet.addValue("friends", UserSettings.getInstance().getQuestionsSettings(SettingsItemType.FRIENDS));
        packet.addValue("answered", UserSettings.getInstance().getQuestionsSettings(SettingsItemType.CONTRIBUTED));
        sendPacket(packet);
    }

    /**
     * liked is sent as 1 or 0.
     */
    public void likePhoto(String imageFileId, boolean liked) {
        WebSocketPacket packet = new WebSocketPacket(ActionClass.PHOTOS, Action.LIKE, "like_photo");
        packet.addValue("file_id", imageFileId);
        packet.addValue("liked", liked ? 1 : 0);
        sendPacket(packet);
    }

    public void sendIntroRequest(UserContact contact) {
        if (contact != null) {
            WebSocketPacket packet = new WebSocketPacket(ActionClass.CONTACTS, Action.INTRO);
            packet.setPacketId("introduction");
            packet.addValue("contact", contact.getHashedPhone() + "");
            sendPacket(packet);
        }
    }

    public void requestPhotoDetails(String imageFileId) {
        WebSocketPacket packet = new WebSocketPacket(ActionClass.PHOTOS, Action.DETAILS);
        packet.addValue("file_id", imageFileId);
        sendPacket(packet);
    }

    /**
     * accept is sent as a boolean here, whereas confirmIntroduction sends 1 or 0. A null
     * friendfriend is sent as the text "null".
     */
    public void confirmHookup(Long friendfriend, String ref, boolean confirm) {
        WebSocketPacket packet = new WebSocketPacket(ActionClass.HOOKUP, Action.CONFIRM);
        packet.setPacketId("confirm_hookup");
        packet.addValue("accept", confirm);
        packet.addStringValue("hash", "" + friendfriend);
        packet.addValue("msg_id", ref);
        sendPacket(packet);
    }

    public void confirmIntroduction(Long friendfriend, boolean confirm) {
        WebSocketPacket packet = new WebSocketPacket(ActionClass.CONTACTS, Action.CONFIRM_INTRO, "confirm_intro");
        packet.addValue("contact", friendfriend + "");
        packet.addValue("accept", confirm ? 1 : 0);
        sendPacket(packet);
    }

    /**
     * The packet is built first but sent only while isReady is true; otherwise it is discarded.
     * The presence methods below follow the same rule.
     */
    public void sendOffline() {
        final WebSocketPacket packet = new WebSocketPacket(ActionClass.CONTACTS, Action.PRESENCE, "send_offline");
        packet.addValue("status", false);
        if (isReady()) {
            sendPacket(packet);
        }
    }

    /**
     * Wraps one hash as decimal text; a null hash becomes "null".
     */
    public void sendPresence(Long contactToSendTo) {
        ArrayList<String> contacts = new ArrayList<String>();
        contacts.add(contactToSendTo + "");
        sendPresence(contacts);
    }

    /**
     * Shares the packet id "send_online" with sendOnline but also lists the target contacts.
     */
    public void sendPresence(final ArrayList<String> contacts) {
        final WebSocketPacket packet = new WebSocketPacket(ActionClass.CONTACTS, Action.PRESENCE, "send_online");
        packet.addValue("status", true);
        packet.addValue("contacts", contacts);
        if (isReady()) {
            sendPacket(packet);
        }
    }

    public void sendOnline() {
        final WebSocketPacket packet = new WebSocketPacket(ActionClass.CONTACTS, Action.PRESENCE, "send_online");
        packet.addValue("status", true);
        if (isReady()) {
            sendPacket(packet);
        }
    }

    /**
     * This method and getUserProfileForUpdate differ only in packet id, so replies to the two can
     * be told apart by id. A null hash sends nothing.
     */
    public void getUserProfile(Long friend) {
        if (friend != null) {
            WebSocketPacket packet = new WebSocketPacket(ActionClass.CONTACTS, Action.INFO, "user_info");
            packet.addStringValue("hash", friend.toString());
            sendPacket(packet);
        }
    }

    public void getUserProfileForUpdate(Long friend) {
        if (friend != null) {
            WebSocketPacket packet = new WebSocketPacket(ActionClass.CONTACTS, Action.INFO, "user_update_info");
            packet.addStringValue("hash", friend.toString());
            sendPacket(packet);
        }
    }

    /**
     * Same packet as requestHookupFromContact, but without its null checks: a null contact is sent
     * as "null", and a null ref leaves both the id and "ref" null.
     */
    public void requestHookupToContact(Long contact, String hookupRef, boolean save) {
        WebSocketPacket packet = new WebSocketPacket(ActionClass.HOOKUP, Action.SEND, hookupRef);
        packet.addValue("ref", hookupRef);
        packet.addValue("friend", ChatManager.BEEP_ROOM + "");
        packet.addValue("friendfriend", contact + "");
        if (save) {
            packet.addValue("unsent", save);
        }
        sendPacket(packet);
    }

}
