/*
 * Runs the app process: it starts the analytics and SDK kits, prepares the app folders on external
 * storage, and then handles every web-socket packet. Each packet arrives as NotificationCenter id
 * 1001 and is processed on Utilities.globalQueue. onPacketReceived routes it by action class and
 * action to handlers that update contacts, chat messages, hookups, photos, introductions and
 * questions through the db managers, then post NotificationCenter ids so open screens refresh and
 * set the shouldReload flags for the rest. Sign-in is a chain of steps: the server's challenge,
 * then registration or an access-token request, then a login hash; a successful login runs
 * startApp to sync data and resend unsent items. Static helpers for notifications, sounds, push
 * registration, uploads and image decoding share the static context, the foreground flag and the
 * screen state.
 */
package com.calbevex.hookup.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.support.multidex.MultiDex;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.calbevex.hookup.R;
import com.calbevex.hookup.activities.MainActivity;
import com.calbevex.hookup.app.AddressBookManager;
import com.calbevex.hookup.app.Config;
import com.calbevex.hookup.app.ScreenReceiver;
import com.calbevex.hookup.app.UserSettings;
import com.calbevex.hookup.app.db.ChatManager;
import com.calbevex.hookup.app.db.ContactManager;
import com.calbevex.hookup.app.db.DatabaseManager;
import com.calbevex.hookup.app.db.HookupManager;
import com.calbevex.hookup.app.db.PhotoManager;
import com.calbevex.hookup.app.db.QuestionManger;
import com.calbevex.hookup.app.db.RecommendationManager;
import com.calbevex.hookup.app.db.StatusMessageManager;
import com.calbevex.hookup.http.HTTPManager;
import com.calbevex.hookup.models.ChatMessage;
import com.calbevex.hookup.models.ChatSession;
import com.calbevex.hookup.models.ContactAndFriend;
import com.calbevex.hookup.models.ContactFriend;
import com.calbevex.hookup.models.Contribution;
import com.calbevex.hookup.models.Hookup;
import com.calbevex.hookup.models.IntroRequest;
import com.calbevex.hookup.models.Photo;
import com.calbevex.hookup.models.PhotoLike;
import com.calbevex.hookup.models.Question;
import com.calbevex.hookup.models.Recommendation;
import com.calbevex.hookup.models.StatusMessage;
import com.calbevex.hookup.models.UserContact;
import com.calbevex.hookup.util.AppUtilities;
import com.calbevex.hookup.util.Foreground;
import com.calbevex.hookup.util.NotificationCenter;
import com.calbevex.hookup.util.Utilities;
import com.calbevex.hookup.websocket.PacketMap;
import com.calbevex.hookup.websocket.WebSocketManager;
import com.calbevex.hookup.websocket.WebSocketPacket;
import com.crashlytics.android.Crashlytics;
import com.digits.sdk.android.Digits;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.squareup.picasso2.Callback;
import com.squareup.picasso2.Picasso;
import com.squareup.picasso2.Target;
import com.squareup.pollexor.Thumbor;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterCore;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subscribes itself to NotificationCenter and to Foreground in onCreate, so
 * didReceivedNotification and onBecameForeground/onBecameBackground are how packets, connection
 * loss and app visibility reach this object.
 */
public class BeepApplication extends Application implements NotificationCenter.NotificationCenterDelegate, Foreground.Listener {
    private static final String TAG = "BeepApplication";
    private static final int CRASHLYTICS_LOG_PRIORITY = 1;
    /**
     * Fixed version string returned by getVersion; it is separate from the package versionName
     * that getAppVersion() reads from the package manager.
     */
    private static final String VERSION = "1.0.1";
    private static final String TWITTER_KEY = "YOUR_TWITTER_KEY";
    private static final String TWITTER_SECRET = "YOUR_TWITTER_SECRET";
    /**
     * Settings key under which storeRegistrationId saves the versionCode that was current at GCM
     * registration; getRegistrationId compares it with the running versionCode.
     */
    private static final String PROPERTY_APP_VERSION = "appVersion";
    /**
     * Created lazily by startPlayService or registerInBackground; it is reused once it is set.
     */
    private static GoogleCloudMessaging gcm;
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    public static final String EXTRA_MESSAGE = "message";
    /**
     * Settings key for the GCM registration id that storeRegistrationId saves and
     * getRegistrationId reads.
     */
    public static final String PROPERTY_REG_ID = "registration_id";
    /**
     * Holds whether the screen is on, as read by initSettings; the message, like and question
     * handlers show a system notification when this is false or when the app is in the background.
     */
    public static boolean isScreenOn = false;
    /**
     * Each reload flag is set to true by the update*View helpers, so a screen that was not
     * listening when the NotificationCenter id was posted can check the flag and reload; nothing
     * in this class sets them back to false.
     */
    public static boolean shouldReloadProfile = false;
    public static boolean shouldReloadMessages = false;
    public static boolean shouldReloadContacts = false;
    public static boolean shouldReloadQuestions = false;
    public static boolean hasWhatsAppInstalled;
    /**
     * Id passed to NotificationManager.notify; it goes up by one after each notification, so each
     * one gets a new id (101, 102, ...) and does not replace the one before.
     */
    public static int NOTIFICATION_ID = 101;
    /**
     * Running count of system notifications shown since the process started; showPushNotification
     * adds to it before building each notification, and nothing here resets it.
     */
    public static int NOTIFICATION_COUNTS = 0;
    public static String currentPhotoPath = null;
    /**
     * Set in onCreate. Every static helper below that reads it (sounds, notifications, GCM,
     * network checks, image decoding) needs onCreate to have run first.
     */
    public static Context applicationContext = null;
    public static AppEventsLogger appEventsLogger;
    /**
     * Filled in by createDir only when external storage is mounted; otherwise both keep their
     * initial values.
     */
    public static String APP_DIR_FULL = "";
    public static String APP_MEDIA_DIR_FULL = "";
    public static MediaPlayer mp;
    public static boolean appIsInBackground = false;
    /**
     * Written to UserSettings when a CONTACTS PUSH packet comes back with STATUS_OK, just before
     * the pushed friends are processed.
     */
    public static long lastSyncId = 0L;
    private static final String APP_DIR = "app";
    private static final String APP_MEDIA_DIR = ".media";
    /**
     * Caches each contact's mutual-friends list by hashed phone, and keeps at most the 10 most
     * recently inserted keys. Example: with 10 keys stored, putting an 11th key makes
     * removeEldestEntry drop the key inserted first. Putting a key that is already present
     * replaces its value and does not change its place in the order.
     */
    public static final MaxSizeHashMap<Long, ArrayList> mutualFriends = new MaxSizeHashMap<Long, ArrayList>(10);

    public static final TwitterAuthConfig authConfig = new TwitterAuthConfig("YOUR_TWITTER_CONSUMER_KEY",
            "YOUR_TWITTER_CONSUMER_SECRET");

    /**
     * Builds image URLs on the Thumbor image server
     */
    public static final Thumbor thumbor = Thumbor.create(Config.getImageServerBaseUrl(), Config.getThumborKey());

    /**
     * Writes each loaded bitmap to the media folder as a JPEG at quality 100. The file is named
     * after the last path segment of the requested URI, so the saved file has the image id as its
     * name. The write runs on Utilities.globalQueue so no disk work happens on Picasso's callback
     * thread, and any exception, such as a missing media folder, is passed to logError.
     */
    public static final Target downloadTarget = new Target() {
        @Override
        public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from, final Uri uri) {
            Utilities.globalQueue.postRunnable(new Runnable() {
                @Override
                public void run() {
                    try {
                        String fileName = uri.getLastPathSegment();
                        File mediaFile = AppUtilities.getMediaFile(fileName);
                        Log("BeepApplication", "Saving media file to path: " + mediaFile.getAbsolutePath());
                        FileOutputStream ostream = new FileOutputStream(mediaFile);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, ostream);
                        ostream.close();
                    } catch (Exception e) {
                        AppUtilities.logError(e);
                    }
                }
            });
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable, Uri uri) {

        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable, Uri uri) {

        }
    };

    /**
     * When Picasso reports a successful load, this builds a Thumbor URL for the same image id (the
     * last path segment) and loads it again into downloadTarget, which saves a copy to the media
     * folder. toUrlUnsafe builds the URL without a signature.
     */
    public static final Callback downloadCallback = new Callback.EmptyCallback() {

        @Override
        public void onErrorWithUri(Uri uri) {

        }

        @Override
        public void onSuccessWithUri(Uri uri) {
            Picasso.with(applicationContext).load(Uri.parse(thumbor.buildImage(uri.getLastPathSegment()).toUrlUnsafe())).into(downloadTarget);
        }
    };


    public static final Callback chatPhotoDownloadCallback = new Callback.EmptyCallback() {

        @Override
        public void onErrorWithUri(Uri uri) {

        }

        @Override
        public void onSuccessWithUri(Uri uri) {

        }
    };


    /**
     * Logs each failed image load with its message and URL. It then parses the first
     * space-separated word of the message as an integer; a message that does not start with a
     * number, or a null message, throws and goes to logError.
     */
    public static Picasso.Listener picassoListener = new Picasso.Listener() {
        @Override
        public void onImageLoadFailed(Picasso picasso, Uri uri, Exception exception) {
            try {
                Log("BeepApplication", "Picasso error: " + exception.getLocalizedMessage());
                Log("BeepApplication", "Url: " + uri.toString());
                uri.getLastPathSegment();
                String[] split = exception.getLocalizedMessage().trim().split(" ");
                String statusCode = split[0];
                Integer.parseInt(statusCode);
            } catch (Exception e) {
                AppUtilities.logError(e);
            }
        }
    };


    /**
     * Handler on the main looper, created in onCreate, for work that must run on the UI thread.
     */
    public static Handler applicationHandler = null;
    public static boolean hasConnection = false;

    /**
     * Runs once per process, in this order: Fabric kits, the foreground listener, the static
     * context and handler, the NotificationCenter observers, the app folders, the settings, and
     * then the user details given to Crashlytics.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        final TwitterAuthConfig authConfig = new TwitterAuthConfig(TWITTER_KEY, TWITTER_SECRET);

        // Fabric.with starts the Twitter, Crashlytics and Digits kits together, so Crashlytics can
        // record the later calls in this method.
        Fabric.with(this, new TwitterCore(authConfig), new Crashlytics(), new Digits(), new Twitter(authConfig));

        /**
         * Initialize Background Activity Listener
         */
        Foreground.init(this);
        // The listener callbacks set isBackground, which IsBackground and onConnectionClosed read.
        Foreground.get().addListener(this);

        /**
         * Initialize default application context
         */
        applicationContext = getApplicationContext();
        // Bound to the main looper, so a Runnable posted here runs on the UI thread whichever
        // thread posts it.
        applicationHandler = new Handler(applicationContext.getMainLooper());


        // Initiate notifications
        NotificationCenter.getInstance().addObserver(this, 1001);
        // Together with 1001 above, these register this object for 1003, 1021 and 1024. In
        // didReceivedNotification, 1001 carries a packet, 1024 means the socket closed, 1003 does
        // nothing, and 1021 has no case, so it returns false.
        NotificationCenter.getInstance().addObserver(this, 1003);
        NotificationCenter.getInstance().addObserver(this, 1021);
        NotificationCenter.getInstance().addObserver(this, 1024);


        Log("App", "Starting app");

        // Sets APP_DIR_FULL and APP_MEDIA_DIR_FULL. On a fresh install it first deletes any folder
        // already there, so files left from an earlier install are removed.
        createDir();

        initDb();

        // Initiate application settings
        UserSettings.init();

        // Crashlytics gets an identifier only for fields already in settings, so on a first launch
        // before registration none of these calls run.
        if (UserSettings.getInstance().getUserId() != null) {
            Crashlytics.setUserIdentifier(UserSettings.getInstance().getUserId());
            Crashlytics.setString("UserId", UserSettings.getInstance().getUserId());
        }

        // A hashed phone of zero counts as not yet known and is not sent.
        if (UserSettings.getInstance().getHashedPhone() != 0) {
            Crashlytics.setLong("HashedPhone", UserSettings.getInstance().getHashedPhone());
        }

        if (UserSettings.getInstance().getUserName() != null) {
            Crashlytics.setUserName(UserSettings.getInstance().getUserName());
            Crashlytics.setString("UserName", UserSettings.getInstance().getUserName());
        }

        if (UserSettings.getInstance().getGender() != null)
            Crashlytics.setString("Gender", UserSettings.getInstance().getGender());

        if (UserSettings.getInstance().getEmail() != null) {
            Crashlytics.setUserEmail(UserSettings.getInstance().getEmail());
            Crashlytics.setString("UserEmail", UserSettings.getInstance().getEmail());
        }

        // Checks one time whether the named package is installed and keeps the result in a static
        // flag for other screens to read.
        hasWhatsAppInstalled = AppUtilities.isPackageExisted("com.whatsapp");

        // The Facebook SDK starts last, after the context and the settings are ready.
        FacebookSdk.sdkInitialize(applicationContext);
    }

    private void initDb() {
    }

    /**
     * MultiDex.install must run here, before onCreate, so classes stored in the secondary dex
     * files can load before any other code needs them.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }


    /**
     * Registers with GCM on an AsyncTask because gcm.register does blocking network I/O. The order
     * is: get the id, send it over the web socket, then save it with the current versionCode. An
     * IOException ends the task before anything is saved, so the next startPlayService finds no id
     * and tries again.
     */
    private static void registerInBackground() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    // Lazily creates the GCM client if startPlayService has not already set it.
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(applicationContext);
                    }
                    regid = gcm.register("YOUR_GCM_SENDER_ID");
                    msg = "Device registered, registration ID=" + regid;

                    sendRegistrationIdToBackend();

                    // Persist the regID - no need to register again.
                    storeRegistrationId(applicationContext, regid);
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                // onPostExecute runs on the main thread; it only logs the result text.
                Log("BeepApplication", "GCM Registration Message: " + msg);
            }
        }.execute(null, null, null);
    }

    /**
     * Entry point for push registration. A valid stored id is sent to the server again. A missing
     * or stale id (see getRegistrationId) starts registerInBackground. If Play Services is not
     * available, only a log line is written.
     */
    public static void startPlayService() {
        // Check device for Play Services APK. If check succeeds, proceed with
        // GCM registration.

        if (checkPlayServices()) {
            Log("BeepApplication", "Google play service available!");
            gcm = GoogleCloudMessaging.getInstance(applicationContext);
            regid = getRegistrationId(applicationContext);
            Log("BeepApplication", "Reg Id: " + regid);

            // getRegistrationId returns an empty string both when no id is stored and when the
            // versionCode has changed, and both cases lead to a new registration.
            if (TextUtils.isEmpty(regid)) {
                registerInBackground();
            } else {
                sendRegistrationIdToBackend();
            }

        } else {
            Log("BeepApplication", "No valid Google Play Services APK found.");
        }

    }

    /**
     * Checks whether the Google Play Services APK is available on the device.
     */
    private static boolean checkPlayServices() {
        // Any result other than SUCCESS returns false. A user-recoverable error is only logged: no
        // resolution dialog is shown, even though PLAY_SERVICES_RESOLUTION_REQUEST is defined.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(applicationContext);
        boolean resp = true;
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                Log("BeepApplication", "Error from play service code: " + resultCode);
            } else {
                Log("BeepApplication", "This device is not supported.");
            }
            resp = false;
        }
        return resp;
    }

    /**
     * GCM id shared by startPlayService, registerInBackground and sendRegistrationIdToBackend; it
     * stays null until one of the first two sets it.
     */
    static String regid;

    /**
     * Returns the integer versionCode (not the versionName) and turns the checked
     * NameNotFoundException into a RuntimeException, because this app's own package is being
     * looked up.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Saves the id together with the versionCode it was obtained under, so getRegistrationId can
     * tell after an app update that the id is stale.
     */
    private static void storeRegistrationId(Context context, String regId) {
        int appVersion = getAppVersion(context);

        Log("BeepApplication", "Saving regId on app version " + appVersion);
        UserSettings.getInstance().putString(PROPERTY_REG_ID, regId);
        UserSettings.getInstance().putInt(PROPERTY_APP_VERSION, appVersion);
    }

    /**
     * Gets the stored GCM registration ID, or an empty string if there is none
     * or the app version has changed since it was stored.
     */
    private static String getRegistrationId(Context context) {
        // An empty default means "never registered" and sends the caller to the empty-string path.
        String registrationId = UserSettings.getInstance().getValue(PROPERTY_REG_ID, "");
        if (TextUtils.isEmpty(registrationId)) {
            Log("BeepApplication", "Registration not found.");
            return "";
        }

        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = UserSettings.getInstance().getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        // The Integer.MIN_VALUE default means an id saved without a version always counts as
        // stale. Example: saved version 3, installed version 4, so this returns "" and
        // startPlayService registers again.
        if (registeredVersion != currentVersion) {
            Log("BeepApplication", "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * Sends the registration ID to the server over the web socket.
     */
    private static void sendRegistrationIdToBackend() {
        // Sends whatever regid currently holds. It depends on the caller having set regid first
        // and on WebSocketManager being able to send.
        WebSocketManager.getInstance().sendPushToken(regid);
    }


    /**
     * Lazily created pool of short sounds; soundPoolMap maps a raw resource id to the sound id
     * that SoundPool.load returned.
     */
    private static SoundPool soundPool;
    private static HashMap<Integer, Integer> soundPoolMap;
    /**
     * Raw resource ids used as the keys of soundPoolMap; initSounds loads the same two resources
     * under them.
     */
    public static int SENT_MESSAGE_SOUND = R.raw.send_message;
    public static int RECEIVED_MESSAGE_SOUND = R.raw.like_photo;

    /**
     * Creates a pool that plays at most 2 streams at once on STREAM_MUSIC and loads both sounds.
     * Each sound id is stored under its resource id, so callers look sounds up by R.raw value.
     */
    public static void initSounds() {
        soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 100);
        soundPoolMap = new HashMap<Integer, Integer>(2);
        soundPoolMap.put(SENT_MESSAGE_SOUND, soundPool.load(
                applicationContext, R.raw.send_message, 1));
        soundPoolMap.put(RECEIVED_MESSAGE_SOUND, soundPool.load(
                applicationContext, R.raw.like_photo, 2));
    }

    /**
     * Creates the pool if it does not exist yet, then plays the sent sound at full volume on both
     * channels, priority 1, loop 0 (play once) and rate 1f (normal speed).
     */
    public static void playSentMessageSound() {
        if (soundPool == null || soundPoolMap == null) {
            initSounds();
        }
        float streamVolume = 1;
        soundPool.play(soundPoolMap.get(SENT_MESSAGE_SOUND), streamVolume,
                streamVolume, 1, 0, 1f);
    }


    /**
     * Same lazy creation and play settings as playSentMessageSound, but for the received-message
     * sound.
     */
    public static void playReceivedMessageSound() {
        if (soundPool == null || soundPoolMap == null)
            initSounds();

        float s_volume = 1;
        soundPool.play(soundPoolMap.get(RECEIVED_MESSAGE_SOUND), s_volume,
                s_volume, 1, 0, 1f);
    }

    public static void startPushService() {

    }

    public static void stopPushService() {

    }


    /**
     * Registers ScreenReceiver for screen on/off broadcasts and sets isScreenOn from PowerManager
     * right away, because the broadcasts only report later changes. The two steps have separate
     * try blocks, so if one fails the other still runs.
     */
    public static void initSettings() {
        try {
            // Register for Screen on and screen off events
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            BroadcastReceiver mReceiver = new ScreenReceiver();
            applicationContext.registerReceiver(mReceiver, filter);
        } catch (Exception ex) {
            AppUtilities.logError(ex);
        }

        try {
            // Receive screen state
            PowerManager powerMgr = (PowerManager) applicationContext
                    .getSystemService(Context.POWER_SERVICE);
            isScreenOn = powerMgr.isScreenOn();
            Log("BeepApplication", "screen state = " + isScreenOn);
        } catch (Exception ex) {
            AppUtilities.logError(ex);
        }
    }

    private static void deleteDirAndFiles() {
    }

    /**
     * Deletes depth-first: children go before their parent, so each directory is already empty
     * when delete is called on it. A null listFiles result, as on an I/O error, skips the children
     * and still tries to delete the entry.
     */
    private static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory == null)
            return;

        if (fileOrDirectory.isDirectory()) {
            File[] fileOrDirs = fileOrDirectory.listFiles();
            if (fileOrDirs != null && fileOrDirs.length > 0) {
                for (File child : fileOrDirectory.listFiles()) {
                    Log("BeepApplication", "Deleting file: " + child.getAbsolutePath());
                    deleteRecursive(child);
                }
            }
        }

        Log("BeepApplication", "Deleting file: " + fileOrDirectory);
        fileOrDirectory.delete();
    }

    /**
     * Does nothing if the path does not exist. Otherwise it starts an external rm -r process and
     * returns without waiting for it, so the files may still exist when this method returns. Only
     * an IOException from starting the process is logged.
     */
    public static void deleteFiles(String dir) {
        File f = new File(dir);
        if (!f.exists())
            return;

        // Pass the path as a single argument so it is never split or reinterpreted
        String[] command = {"rm", "-r", dir};
        Runtime runtime = Runtime.getRuntime();

        try {
            Log("BeepApplication", "Deleting file with command " + dir);
            runtime.exec(command);
        } catch (IOException e) {
            AppUtilities.logError(e);
        }
    }

    /**
     * Builds the app folder on external storage and the hidden media folder inside it, and stores
     * both full paths in the static fields. Nothing is created when storage is not mounted.
     */
    public static void createDir() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File dir = new File(Environment.getExternalStorageDirectory() + File.separator + APP_DIR);
            APP_DIR_FULL = dir.toString();
            // A fresh-install flag with a folder already present means files from an earlier
            // install remain; they are removed before the folder is created again.
            if (UserSettings.getInstance().isFreshInstall()) {
                if (dir.exists())//If firstInstall flag has been reset then remove all files
                {
                    Log("BeepApplication", "Fresh install with existing folder");
                    deleteRecursive(dir);
                }
            }

            // mkdirs returns false both on failure and when the folder already exists, so the
            // check below uses exists() to decide which message to log.
            dir.mkdirs();
            if (dir.exists())
                Log("BeepApplication", "Created app dir: " + APP_DIR_FULL);
            else
                Log("BeepApplication", "Created not app dir: " + APP_DIR_FULL);

            File mediaDir = new File(APP_DIR_FULL + File.separator + APP_MEDIA_DIR);
            mediaDir.mkdirs();
            APP_MEDIA_DIR_FULL = mediaDir.toString();
            if (mediaDir.exists()) {
                try {
                    // Keep media scanners out of the media folder
                    FileOutputStream out = new FileOutputStream(new File(APP_MEDIA_DIR_FULL, ".nomedia"));
                    // An empty file is enough, because media scanners only check that .nomedia is
                    // present.
                    out.write("".getBytes());
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log("BeepApplication", "Created media dir: " + APP_MEDIA_DIR_FULL);
            } else
                Log("BeepApplication", "Created not media dir: " + APP_MEDIA_DIR_FULL);
        } else {
            // When storage is not mounted, APP_DIR_FULL and APP_MEDIA_DIR_FULL keep their earlier
            // values.
            Log.d("MyApp", "No SDCARD");
        }

    }

    /**
     * Reports the state of the web socket, not of the device network; isNetworkOnline checks the
     * device network.
     */
    public boolean isConnected() {
        return WebSocketManager.getInstance().isConnected();
    }

    /**
     * Holds the versionName after the first successful lookup. If the lookup fails it stays null,
     * so the next call tries again.
     */
    private static String appVersion = null;

    public static String getAppVersion() {
        if (appVersion == null) {
            try {
                appVersion = applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0)
                        .versionName;
            } catch (PackageManager.NameNotFoundException e) {
                AppUtilities.logError(e);
            }
        }
        return appVersion;
    }

    /**
     * Returns the fixed VERSION string, not the installed package version.
     */
    public static String getVersion() {
        return VERSION;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    /**
     * Number found by findPhone(); it is null when neither the matching account nor the telephony
     * line number gave one.
     */
    private String autoPhone;
    private Country currentCountry;

    /**
     * Chooses the user's country in this order: SIM country code, network country code, default
     * locale country, then "us". It takes the first entry in Country.COUNTRIES with isSearchByName
     * whose ISO matches, ignoring case. If currentCountry is still null after that, it falls back
     * to the "us" entry.
     */
    public void findCountry() {
        String userIso = null;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Only a two-letter code is accepted; a blank or missing SIM code falls through to the
        // network code.
        if (tm.getSimCountryIso() != null && tm.getSimCountryIso().length() == 2) {// SIM country code is available
            userIso = tm.getSimCountryIso();
        } else if (tm.getNetworkCountryIso() != null
                && tm.getNetworkCountryIso().length() == 2) {// network country code is available
            userIso = tm.getNetworkCountryIso();
        } else if (Locale.getDefault().getCountry() != null) {// user device language
            userIso = Locale.getDefault().getCountry();
        } else {
            userIso = "us";
        }
        int i;
        // Linear scan that stops at the first match, so when two searchable entries share an ISO
        // code, the earlier one in COUNTRIES wins.
        for (i = 0; i < Country.COUNTRIES.length; i++) {
            if (Country.COUNTRIES[i].isSearchByName()
                    && Country.COUNTRIES[i].getIso().equalsIgnoreCase(userIso)) {

                currentCountry = Country.COUNTRIES[i];
                break;
            }
        }

        // If country is not found, find US country and set it as default
        if (currentCountry == null) {
            // The fallback compares with "us" using equals, so it only finds an entry whose ISO is
            // stored in lowercase.
            for (i = 0; i < Country.COUNTRIES.length; i++) {

                if (Country.COUNTRIES[i].isSearchByName()
                        && Country.COUNTRIES[i].getIso().equals("us")) {

                    currentCountry = Country.COUNTRIES[i];
                    break;
                }
            }
        }
    }

    /**
     * Looks for the device's own number. It prefers the digits from the name of the first account
     * of the matched type, then the telephony line number. Both have every non-digit removed, so
     * "+1 (234) 5" becomes "12345".
     */
    private static String findPhone(BeepApplication application) {
        String foundedWaPhone = null;
        String foundedSysPhone = null;
        TelephonyManager tm = (TelephonyManager) application
                .getSystemService(Context.TELEPHONY_SERVICE);
        AccountManager am = AccountManager.get(application);
        Account[] accounts = am.getAccounts();
        for (Account ac : accounts) {
            String acname = ac.name;
            String actype = ac.type;
            // The loop stops at the first account of this type, so later accounts of the same type
            // are ignored.
            if (actype.equals("com.whatsapp")) {
                foundedWaPhone = (acname.replaceAll("[^\\d]", "") == null ? null
                        : acname.replaceAll("[^\\d]", ""));
                break;
            }
        }
        // getLine1Number can be null or blank on many devices; those cases leave foundedSysPhone
        // null.
        String telephonyNum = tm.getLine1Number();

        if (telephonyNum != null && telephonyNum.trim().length() > 0) {

            foundedSysPhone = telephonyNum.replaceAll("[^\\d]", "");
        }

        if (foundedSysPhone != null && foundedWaPhone != null) {
            if (foundedSysPhone.equals(foundedWaPhone)) {

            }
        }

        // The account number wins when both numbers are present; the line number is used only when
        // no account number was found; when both are missing the result is null.
        if (foundedWaPhone == null) {
            if (foundedSysPhone != null)
                foundedWaPhone = foundedSysPhone;
            else
                foundedWaPhone = null;
        }

        return foundedWaPhone;
    }

    /**
     * Saves the detected number for getAutoPhone; a null result leaves autoPhone null.
     */
    public void findPhone() {
        this.autoPhone = findPhone(this);
        if (autoPhone != null) {
            Events.AppEvent event = new Events.AppEvent(Events.AppEventType.FOUND_PHONE);
            event.put("phone", autoPhone);
        }
    }

    public AddressBookManager contactsManager() {
        return AddressBookManager.getInstance();
    }

    public String getAutoPhone() {
        return this.autoPhone;
    }

    private String hashedPhone;

    /**
     * Closes an open socket before calling start, so registration always begins on a new
     * connection.
     */
    public void startRegister() {
        if (WebSocketManager.getInstance().isConnected()) {
            WebSocketManager.getInstance().close();
        }
        WebSocketManager.getInstance().start();
    }

    public Object getUserSettings(int contactsSynced) {
        return null;
    }

    private String phoneNumber;
    private String gcmRegistrationId;

    /**
     * Called from the 1001 handler on Utilities.globalQueue, so every process* method below runs
     * off the UI thread and can touch the database directly. A null packet or an unknown action
     * class is ignored.
     */
    public void onPacketReceived(final WebSocketPacket packet) {
        Log("BeepApplication", "Received packet");
        if (packet != null) {
            switch (packet.getActionClass()) {
                case ALERT:
                    processAlertPacket(packet);
                    break;
                case AUTH:
                    processAuthPacket(packet);
                    break;
                case CONTACTS:
                    processContactPacket(packet);
                    break;
                case FILES:
                    processFilesPacket(packet);
                    break;
                case HOOKUP:
                    processHookupPacket(packet);
                    break;
                case ME:
                    processMePacket(packet);
                    break;
                case QUESTIONS:
                    processQuestionPacket(packet);
                    break;
                case MESSAGE:
                    processMessagePacket(packet);
                    break;
                case PHOTOS:
                    processPhotosPacket(packet);
                    break;
                case STATUS:
                    processStatusPacket(packet);
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Handles packets in the CONTACTS class. Most branches check STATUS_OK inside their handler;
     * PUSH checks it here so the sync id is saved only when the push succeeded.
     */
    private void processContactPacket(WebSocketPacket packet) {
        if (packet != null) {
            switch (packet.getAction()) {
                case FRIENDS:
                    processFriends(packet);
                    break;
                case PUSH:
                    // The sync id is saved before the friends are processed. If processing an
                    // entry fails, the sync id still counts as done.
                    if (packet.status() == WebSocketPacket.STATUS_OK) {
                        Log("BeepApplication", "done syncing");
                        UserSettings.getInstance().setLastSyncId(lastSyncId);
                        processFriends(packet);
                    }
                    break;
                case PRESENCE:
                    processPresencePacket(packet);
                    break;
                case FRIEND_FRIENDS:
                    processFriendFriends(packet);
                    break;

                case BLOCK:
                    processBlockContactPacket(packet, true);
                    break;

                case UNBLOCK:
                    processBlockContactPacket(packet, false);
                    break;

                case LUCKY:
                    processLuckyPacket(packet);
                    break;

                case LUCKY_STATUS:
                    break;

                case INTRO:
                    processIntroRequest(packet);
                    break;

                case INTRODUCTIONS:
                    processIntroductions(packet);
                    break;

                case CONFIRM_INTRO:
                    processIntroConfirmationPacket(packet);
                    break;

                case INFO:
                    processUserInfoPacket(packet);
                    break;

                // The server sends no body worth storing here, so the contacts list only needs to
                // redraw.
                case NO_HOOKUP:
                    updateContactsView();
                    break;

                default: {
                    Log("BeepApplication", "Unhandled response from WS");
                }
            }
        }
    }

    /**
     * Updates or creates one contact from a single "profile" object. It is the one-profile version
     * of processFriendFromArray. The difference is that luck and friend_type are only filled in
     * when the local contact has no value yet. It also caches mutual friends and refreshes the
     * profile view named by the packet id.
     */
    private void processUserInfoPacket(WebSocketPacket packet) {
        if (packet != null) {
            Integer status = packet.status();
            if (status == WebSocketPacket.STATUS_OK) {
                PacketMap map = packet.bodyHashMap();
                if (map != null) {
                    HashMap details = (HashMap) map.get("profile");
                    if (details != null) {
                        PacketMap profile = new PacketMap(details);

                        Long hashedPhone = profile.getLongForKey("hashed_phone");
                        // Only a non-negative hashed phone is stored; any other profile is skipped
                        // completely.
                        if (hashedPhone >= 0) {
                            boolean newContact = false;
                            UserContact contact = ContactManager.getInstance().findByHashedPhone(hashedPhone);
                            // New contacts are built in memory and saved after all the fields
                            // below are set; existing ones are updated instead.
                            if (contact == null) {
                                contact = new UserContact();
                                contact.setHashedPhone(hashedPhone);
                                contact.setIsBeepUser(1);
                                newContact = true;

                            }
                            // Any contact described by a profile packet is an app user, whether or
                            // not it was already stored.
                            contact.setIsBeepUser(1);
                            Boolean blocked = profile.getBoolForKey("blocked");
                            if (blocked != null && blocked) {
                                contact.setBlocked(1);
                            } else {
                                contact.setBlocked(0);
                            }

                            // A missing gender is stored as the text "None" rather than null.
                            String gender = profile.stringValueForKey("gender");

                            if (gender != null)
                                contact.setGender(gender);
                            else
                                contact.setGender("None");

                            String user_name = profile.stringValueForKey("user_name");

                            if (user_name != null) {
                                contact.setUserName(user_name);
                            }
                            Log("BeepApplication", "User: " + user_name);
                            Log("BeepApplication", "Blocked: " + blocked);


                            String userId = profile.stringValueForKey("user_id");

                            if (userId != null)
                                contact.setUserId(userId);

                            String statusMessage = profile.stringValueForKey("status_id");

                            if (statusMessage != null) {
                                contact.setStatusMessage(statusMessage);
                            }

                            String country = profile.stringValueForKey("country");

                            if (country != null) {
                                contact.setCountry(country);
                            }

                            // Counts are stored only when they are zero or more, so a count the
                            // server leaves out keeps the stored value.
                            int totalContacts = profile.getIntForKey("total_contacts");

                            if (totalContacts >= 0) {
                                contact.setTotalContacts(totalContacts);
                            }


                            int friendsCount = profile.getIntForKey("total_friends");
                            if (friendsCount > -1) {
                                contact.setContactsOnBeep(friendsCount);
                            }

                            long timestamp = profile.getLongForKey("timestamp");
                            if (timestamp > 0) {
                                contact.setTimestamp(AppUtilities.serverTimestampToMill(timestamp));
                            }

                            // Values the user already has locally win over the server's. Example:
                            // stored feeling 2 and server luck 0 leave 2, while a stored null
                            // takes 0.
                            Integer feeling = profile.getIntForKey("luck");

                            if (feeling != null && feeling > -1 && contact.getFeelingStatus() == null)
                                contact.setFeelingStatus(feeling);


                            Integer friendType = profile.getIntForKey("friend_type");
                            if (friendType != null && friendType > -1 && contact.getFriendType() == null)
                                contact.setFriendType(friendType);


                            // A missing or false allow_hookups becomes 0, so a profile that leaves
                            // out the flag turns hookups off for the contact.
                            Boolean allowHookups = profile.getBoolForKey("allow_hookups");
                            if (allowHookups != null && allowHookups) {
                                contact.setAllowHookup(1);
                            } else {
                                contact.setAllowHookup(0);
                            }


                            String pictureFile = profile.stringValueForKey("profile_picture_file");

                            if (pictureFile != null) {
                                contact.setProfileImageFile(pictureFile);
                            }

                            // The contact row is written before the mutual friends and photos are
                            // handled, because those rely on the contact's hashed phone.
                            if (newContact) {
                                ContactManager.getInstance().saveContact(contact);
                            } else {
                                ContactManager.getInstance().updateContact(contact);
                            }

                            // The mutual-friends list is cached only for a positive hashed phone
                            // and a non-empty list; an empty list leaves any older cached entry in
                            // place.
                            ArrayList mutual = profile.getArrayForKey("mutual_friends");
                            if (mutual != null && mutual.size() > 0) {
                                if (hashedPhone != null && hashedPhone > 0)
                                    mutualFriends.put(hashedPhone, mutual);
                            }

                            // processPhotos does nothing for a null or empty list.
                            ArrayList photos = profile.getArrayForKey("photos");

                            processFriendPhotos(contact, photos);

                            // The packet id tells where the request came from: "user_info"
                            // refreshes that contact's profile screen and "user_update_info"
                            // refreshes the user's own profile.
                            String packetId = packet.getPacketId();
                            if (packetId != null && packetId.equalsIgnoreCase("user_info")) {
                                updateContactProfileView(hashedPhone);
                            }

                            if (packetId != null && packetId.equalsIgnoreCase("user_update_info")) {
                                updateProfileView();
                            }

                        }
                    }
                }

            }
        }

    }

    /**
     * Confirms an introduction request that the contact sent to the user (sender = contact,
     * receiver = the user's hashed phone). It stores the new status and moves a partial friend to
     * mutual, then refreshes the profile, notification and contacts views. No refresh happens if
     * no matching request is stored.
     */
    private void processIntroConfirmationPacket(WebSocketPacket packet) {
        PacketMap map = packet.bodyHashMap();
        if (packet.status() == WebSocketPacket.STATUS_OK) {
            Long contact = map.getLongForKey("contact");
            Integer status = map.getIntForKey("status");

            // The lookup uses the user's own hashed phone as the receiver, so only requests
            // addressed to the user are confirmed here.
            IntroRequest request = ContactManager.getInstance().findIntroBySender(contact, UserSettings.getInstance().getHashedPhone());

            if (request != null) {
                if (status != null) {
                    request.setStatus(status);
                }


                ContactManager.getInstance().updateIntroRequest(request);

                UserContact userContact = ContactManager.getInstance().findByHashedPhone(contact);

                // Only a partial friend changes type; contacts of any other type keep theirs.
                if (userContact != null && userContact.getFriendType() == ContactManager.FRIEND_TYPE_PARTIAL) {
                    userContact.setFriendType(ContactManager.FRIEND_TYPE_MUTUAL);
                    ContactManager.getInstance().updateContact(userContact);
                }

                updateProfileView();
                updateProfileNotificationsView();
                updateContactsView();
            }
        }


    }

    /**
     * The body can be an array of introductions or one object. In the array case, an exception for
     * one element is logged and the loop goes on with the next.
     */
    private void processIntroductions(WebSocketPacket packet) {
        if (packet != null) {
            if (packet.bodyArray() != null) {
                ArrayList array = packet.bodyArray();
                if (array != null && array.size() > 0) {
                    for (int i = 0; i < array.size(); i++) {
                        try {
                            HashMap details = (HashMap) array.get(i);
                            processIntroduction(details);
                        } catch (Exception e) {
                            AppUtilities.logError(e);
                        }
                    }
                }
            } else {
                if (packet.bodyHashMap() != null) {
                    processIntroduction(packet.bodyHashMap().getMap());
                }
            }
        }
    }

    /**
     * Handles the reply to an introduction the user sent. STATUS_OK posts a success notice, 205
     * posts an already-sent notice, and 206 asks for the friends list again and refreshes the
     * views. The notices need the contact to be stored so its name can be shown.
     */
    private void processIntroRequest(WebSocketPacket packet) {
        if (packet != null) {

            Long hash = packet.bodyHashMap().getLongForKey("contact");
            UserContact contact = null;
            if (hash != null) {
                contact = ContactManager.getInstance().findByHashedPhone(hash);
            }

            if (packet.status() == WebSocketPacket.STATUS_OK) {
                if (contact != null) {
                    // Posted as id 1020 so the in-app banner shows it; only this success notice
                    // carries the launcher icon as its image.
                    Events.InAppEvent event = new Events.InAppEvent(Events.InAppEventType.APP_NOTICE);
                    event.put("msg", "Request sent successfully to " + contact.nameOrUsername());
                    event.put("title", "Notification");
                    event.put("image_res", R.drawable.launcher);

                    NotificationCenter.getInstance().postNotificationName(1020, event);

                }
            } else if (packet.status() == 205) {
                // 205 means an introduction to this contact is already waiting for an answer.
                if (contact != null) {
                    Events.InAppEvent event = new Events.InAppEvent(Events.InAppEventType.APP_NOTICE);
                    event.put("msg", "Introduction already sent. Awaiting " + contact.nameOrUsername() + "'s response");
                    event.put("title", "Notification");
                    NotificationCenter.getInstance().postNotificationName(1020, event);
                }
            } else if (packet.status() == 206) {
                // 206 asks the server for the friends list again, so local friend data is
                // refreshed.
                WebSocketManager.getInstance().requestFriends();
                updateContactsView();
                updateProfileNotificationsView();
            }

        }
    }

    /**
     * Sets the blocked flag to 1 or 0 on the contacts named under "contact", which can be a list
     * of ids or a single id string. Other types change nothing. Contacts and settings views
     * refresh whenever "contact" is present.
     */
    private void processBlockContactPacket(WebSocketPacket packet, boolean block) {
        if (packet != null && packet.status() == WebSocketPacket.STATUS_OK) {
            PacketMap map = packet.bodyHashMap();

            if (map != null) {
                UserContact contact;
                Object obj = map.get("contact");
                if (obj != null) {
                    // In the list form, any exception for an entry, such as an id that does not
                    // parse, is caught and sets hashedPhone to null. That entry is skipped and the
                    // loop continues.
                    if (obj instanceof ArrayList) {
                        ArrayList array = (ArrayList) obj;
                        Long hashedPhone = null;
                        for (int i = 0; i < array.size(); i++) {
                            try {
                                hashedPhone = Long.parseLong(array.get(i).toString());
                                contact = ContactManager.getInstance().findByHashedPhone(hashedPhone);
                                contact.setBlocked(block ? 1 : 0);
                                ContactManager.getInstance().updateContact(contact);
                            } catch (Exception e) {
                                hashedPhone = null;
                            }
                        }

                        // A single contact's profile is refreshed only when the list had exactly
                        // one entry and it was processed without an exception; longer lists rely
                        // on the contacts view refresh below.
                        if (array.size() == 1 && hashedPhone != null) {
                            updateContactProfileView(hashedPhone);
                        }
                    } else if (obj instanceof String) {
                        try {
                            Long hashedPhone = Long.parseLong(obj.toString());
                            contact = ContactManager.getInstance().findByHashedPhone(hashedPhone);
                            contact.setBlocked(block ? 1 : 0);
                            ContactManager.getInstance().updateContact(contact);
                            updateContactProfileView(hashedPhone);
                        } catch (Exception e) {

                        }
                    }

                    // Both refreshes run for the list and the string forms alike, including when
                    // every entry failed.
                    updateContactsView();

                    updateSettings();
                }


            }
        }
    }

    /**
     * Stores whether a contact is online. When the packet sets "reply" and the contact is online,
     * it sends the user's own presence back, so the other side learns the user is online too.
     */
    private void processPresencePacket(WebSocketPacket packet) {
        if (packet != null) {
            PacketMap map = packet.bodyHashMap();
            if (map != null && packet.status() == WebSocketPacket.STATUS_OK) {
                Long hash = map.getLongForKey("contact");
                Boolean status = map.getBoolForKey("status");
                Boolean reply = map.getBoolForKey("reply");

                if (hash != null) {
                    ContactManager.getInstance().setIsOnline(hash, status);

                    updateContactsView();

                    // A presence sent back with sendPresence is expected not to carry reply=true,
                    // or the two sides would keep answering each other; this method only sends
                    // when reply is true.
                    if (reply != null && reply) {
                        if (status != null && status) {
                            WebSocketManager.getInstance().sendPresence(hash);
                        }
                    }
                }
            }
        }
    }

    /**
     * Stores a friend's luck value as the contact's feeling status. The friend's hash comes from
     * the packet's top-level map, while "luck" comes from the body. Nothing changes for an unknown
     * contact, a hash of zero or less, or a negative luck.
     */
    private void processLuckyPacket(WebSocketPacket packet) {
        if (packet != null && packet.status() == WebSocketPacket.STATUS_OK) {
            Long hash = null;
            if (packet.getMap() != null)
                hash = packet.getMap().getLongForKey("friend");

            if (hash != null && hash > 0) {
                UserContact contact = ContactManager.getInstance().findByHashedPhone(hash);
                if (contact != null) {
                    Integer luck = packet.bodyHashMap().getIntForKey("luck");

                    if (luck != null && luck > -1) {
                        contact.setFeelingStatus(luck);
                        ContactManager.getInstance().updateContact(contact);

                        // A luck of 1 also asks the server for mutual feelings, so matches that
                        // depend on this value are brought up to date.
                        if (luck == 1) {
                            WebSocketManager.getInstance().requestMutualFeelings();
                        }

                        updateContactProfileView(hash);
                        updateProfileNotificationsView();
                    }
                }
            }
        }
    }

    /**
     * Stores the friends of one friend. The friend's hash is in the packet's top-level map and the
     * list is in the body array. The list size becomes the friend's count on the app, and each map
     * entry goes to processFriendFriend.
     */
    private void processFriendFriends(WebSocketPacket packet) {
        if (packet != null && packet.status() == WebSocketPacket.STATUS_OK) {
            Long contactPhoneHashed = null;
            if (packet.getMap() != null)
                contactPhoneHashed = packet.getMap().getLongForKey("friend");

            if (contactPhoneHashed != null && contactPhoneHashed > 0) {
                UserContact contact = ContactManager.getInstance().findByHashedPhone(contactPhoneHashed);

                ArrayList friendFriends = packet.bodyArray();
                if (contact != null && friendFriends != null && friendFriends instanceof ArrayList && friendFriends.size() > 0) {
                    Log("BeepApplication", "Total friend friends: " + friendFriends.size());

                    // The count is the number of array entries, including entries that are not
                    // maps and are skipped in the loop.
                    contact.setContactsOnBeep(friendFriends.size());
                    ContactManager.getInstance().updateContact(contact);

                    for (Object obj : friendFriends) {
                        if (obj instanceof HashMap) {
                            PacketMap detailsMap = new PacketMap((HashMap) obj);
                            processFriendFriend(contact, detailsMap);
                            // Each temporary PacketMap is cleared after use; it wraps the HashMap
                            // from the body array.
                            detailsMap.clear();
                            detailsMap.cleanUp();
                        }
                    }
                }

                // The friend's profile screen refreshes whenever the hash is valid, even when the
                // list was empty or the contact is not stored.
                updateContactProfileView(contactPhoneHashed);
            }
        }
    }

    /**
     * Creates or updates one friend-of-a-friend row (ContactFriend), then creates or updates the
     * friendship row that links it to the contact. Photos listed for that person are stored too.
     * Every call, even with null input, ends by scheduling a new total of friends of friends.
     */
    private void processFriendFriend(UserContact contact, PacketMap details) {
        Log("BeepApplication", "Processing friend friend with " + details);

        if (contact != null && details != null) {
            Long hashedPhone = details.getLongForKey("hashed_phone");

            if (hashedPhone != null) {
                boolean new_contact = false;
                ContactFriend contactFriend = ContactManager.getInstance().findContactFriendByHash(hashedPhone);
                // A new ContactFriend is built in memory and saved once all fields are set; an
                // existing one is updated.
                if (contactFriend == null) {
                    contactFriend = new ContactFriend();
                    contactFriend.setHashedPhone(hashedPhone);
                    new_contact = true;
                }

                String gender = details.stringValueForKey("gender");
                if (gender != null && gender.length() > 0)
                    contactFriend.setGender(gender);
                else
                    contactFriend.setGender("None");

                String statusId = details.stringValueForKey("status_id");

                if (statusId != null) {
                    contactFriend.setStatusMessage(statusId);
                }
                // Unlike the contact handlers, a missing user_name here clears the stored name.
                String userName = details.stringValueForKey("user_name");
                if (userName != null)
                    contactFriend.setUserName(userName);
                else
                    contactFriend.setUserName(null);

                int totalFriend = details.getIntForKey("total_friends");
                if (totalFriend >= 0) {
                    contactFriend.setContactsOnBeep(totalFriend);
                }

                String pictureFile = details.stringValueForKey("profile_picture_file");
                if (pictureFile != null && pictureFile.length() > 0) {
                    contactFriend.setProfilePicture(pictureFile);
                }


                // The same friendType value is also written to the friendship row below, whether
                // or not it was above -1.
                int friendType = details.getIntForKey("friend_type");
                if (friendType > -1) {
                    contactFriend.setFriendType(friendType);
                }

                Boolean allowHookup = details.getBoolForKey("allow_hookups");
                if (allowHookup != null && allowHookup) {
                    contactFriend.setAllowHookup(1);
                } else {
                    contactFriend.setAllowHookup(0);
                }

                // blocked is not stored on the ContactFriend itself; it becomes the friendship
                // status (1 when blocked, else 0).
                Boolean blocked = details.getBoolForKey("blocked");

                if (new_contact)
                    ContactManager.getInstance().saveContactFriend(contactFriend);
                else
                    ContactManager.getInstance().updateContactFriend(contactFriend);


                Log("BeepApplication", contact.nameOrUsername() + " hash: " + contact.getHashedPhone());
                Log("BeepApplication", userName + "Contact friend: " + contactFriend.getHashedPhone());
                // Friendship rows are keyed by the pair (contact hash, friend hash), so the same
                // person can be linked to several contacts.
                ContactAndFriend friendship = ContactManager.getInstance().getFriendship(contact.getHashedPhone(), contactFriend.getHashedPhone());

                if (friendship != null) {
                    friendship.setFriend_type(friendType);
                    friendship.setStatus(blocked != null && blocked ? 1 : 0);
                    ContactManager.getInstance().updateContactFriendship(friendship);
                } else {
                    friendship = new ContactAndFriend();

                    friendship.setFriend_type(friendType);
                    friendship.setContactHashPhone(contact.getHashedPhone());
                    friendship.setFriendHashPhone(contactFriend.getHashedPhone());
                    friendship.setStatus(blocked != null && blocked ? 1 : 0);
                    ContactManager.getInstance().addContactFriendship(friendship);
                }

                // These photos belong to the friend of the friend, so they are stored under that
                // person's hash and not under the contact's.
                ArrayList photos = details.getArrayForKey("photos");

                if (photos != null && photos.size() > 0) {
                    processContactFriendPhotos(contactFriend.getHashedPhone(), photos);
                }
            } else {
                Log("BeepApplication", "Processing friend friend no hash phone found.");
            }
        }

        // Schedules a new total on Utilities.stageQueue each time, so a list of N friends posts N
        // recounts.
        updateUserTotalFriendsOfFriends();
    }

    /**
     * Stores photos for a friend of a friend by file_id. A photo not yet stored is saved with
     * liked, deleted, mine and out set to 0, then updated with the owner and counts. A new photo
     * is therefore written twice, while processPhotos writes each photo once.
     */
    private void processContactFriendPhotos(long hashedPhone, ArrayList photos) {
        Log("BeepApplication", "Processing contact friend photo: " + hashedPhone + " photos: " + photos.size());
        if (photos != null && photos.size() > 0) {
            HashMap details;
            PacketMap detailsMap;
            String fileId;
            for (int i = 0; i < photos.size(); i++) {
                details = (HashMap) photos.get(i);
                detailsMap = new PacketMap(details);


                fileId = detailsMap.stringValueForKey("file_id");
                if (fileId != null) {
                    Photo photo = PhotoManager.getInstance().findPhotoByFileId(fileId);
                    // Saving before the fields are filled gives the row an identity that
                    // updatePhoto can then write to.
                    if (photo == null) {
                        photo = new Photo();
                        photo.setImageFileId(fileId);
                        photo.setLiked(0);
                        photo.setDeleted(0);
                        photo.setMine(0);
                        photo.setOut(0);
                        PhotoManager.getInstance().savePhoto(photo);
                    }

                    photo.setHashedPhone(hashedPhone);

                    int totalLikes = detailsMap.getIntForKey("total_likes");
                    if (totalLikes > -1) {
                        photo.setTotalLikes(totalLikes);
                    }

                    int totalFavorites = detailsMap.getIntForKey("total_favs");
                    if (totalFavorites > -1) {
                        photo.setTotalFavs(totalFavorites);
                    }

                    long timestamp = detailsMap.getLongForKey("timestamp");
                    if (timestamp > 0) {
                        photo.setTimestamp(AppUtilities.serverTimestampToMill(timestamp));
                    }

                    PhotoManager.getInstance().updatePhoto(photo);
                }
            }
        }
    }

    /**
     * Only a STATUS_OK reply is processed; its body array holds one map per friend.
     */
    private void processFriends(WebSocketPacket packet) {
        if (packet.status() == WebSocketPacket.STATUS_OK) {
            ArrayList array = packet.bodyArray();
            processFriendFromArray(array);
        }
    }

    /**
     * Creates or updates one contact per entry in the server's friend list, marks each as an app
     * user, and stores its photos. After the loop it saves the list size as the friends count and
     * refreshes every screen that shows contacts, chats, questions or profiles.
     */
    private void processFriendFromArray(ArrayList array) {
        if (array != null && array.size() > 0) {
            long phone;
            HashMap<String, Object> details;
            boolean new_contact = false;
            for (int i = 0; i < array.size(); i++) {
                // Each entry has its own try, so a bad entry (wrong type, a missing field that
                // fails to unbox) is logged and the rest of the list is still processed.
                try {
                    details = (HashMap<String, Object>) array.get(i);

                    PacketMap detailsMap = new PacketMap(details);

                    phone = detailsMap.getLongForKey("hashed_phone");

                    // Only a non-negative hashed phone is stored; other entries are skipped but
                    // still counted in the total below.
                    if (phone >= 0) {
                        UserContact contact = ContactManager.getInstance().findByHashedPhone(phone);
                        // Resets the flag for each entry, so a new contact earlier in the list
                        // does not make a later existing contact be saved as new.
                        new_contact = false;
                        if (contact == null) {
                            contact = new UserContact();
                            contact.setHashedPhone(phone);
                            new_contact = true;

                        }

                        contact.setIsBeepUser(1);
                        Boolean blocked = detailsMap.getBoolForKey("blocked");
                        if (blocked != null && blocked) {
                            contact.setBlocked(1);
                        } else {
                            contact.setBlocked(0);
                        }

                        String gender = detailsMap.stringValueForKey("gender");
                        if (gender != null)
                            contact.setGender(gender);
                        else
                            contact.setGender("None");

                        String userName = detailsMap.stringValueForKey("user_name");

                        if (userName != null) {
                            contact.setUserName(userName);
                        }
                        Log("BeepApplication", "User: " + userName);
                        Log("BeepApplication", "Blocked: " + blocked);

                        String userId = detailsMap.stringValueForKey("user_id");

                        if (userId != null)
                            contact.setUserId(userId);

                        String statusId = detailsMap.stringValueForKey("status_id");

                        if (statusId != null) {
                            contact.setStatusMessage(statusId);
                        }

                        String country = detailsMap.stringValueForKey("country");

                        if (country != null) {
                            contact.setCountry(country);
                        }

                        int totalContacts = detailsMap.getIntForKey("total_contacts");

                        if (totalContacts >= 0) {
                            contact.setTotalContacts(totalContacts);
                        }


                        int friendsCount = detailsMap.getIntForKey("total_friends");
                        if (friendsCount > -1) {
                            contact.setContactsOnBeep(friendsCount);
                        }

                        long timestamp = detailsMap.getLongForKey("timestamp");
                        if (timestamp > 0) {
                            contact.setTimestamp(AppUtilities.serverTimestampToMill(timestamp));
                        }

                        // Unlike processUserInfoPacket, luck and friend_type from the list
                        // overwrite the stored values whenever they are -1 or above.
                        int feeling = detailsMap.getIntForKey("luck");
                        if (feeling > -1) {
                            contact.setFeelingStatus(feeling);
                        }

                        int friendType = detailsMap.getIntForKey("friend_type");
                        if (friendType > -1) {
                            contact.setFriendType(friendType);
                        }

                        Boolean allowHookups = detailsMap.getBoolForKey("allow_hookups");
                        if (allowHookups != null && allowHookups) {
                            contact.setAllowHookup(1);
                        } else {
                            contact.setAllowHookup(0);
                        }


                        String pictureFile = detailsMap.stringValueForKey("profile_picture_file");

                        if (pictureFile != null) {
                            contact.setProfileImageFile(pictureFile);
                        }


                        if (new_contact) {
                            ContactManager.getInstance().saveContact(contact);
                        } else {
                            ContactManager.getInstance().updateContact(contact);
                        }


                        ArrayList photos = detailsMap.getArrayForKey("photos");

                        processFriendPhotos(contact, photos);
                    }
                } catch (Exception e) {
                    AppUtilities.logError(e);
                }

            }

            // Uses the array size, so entries that were skipped or failed are still counted.
            // Example: 5 entries with one bad one still stores 5.
            UserSettings.getInstance().saveContactsOnBeep(array.size());

            // Refreshes all views after the whole list is stored, not after each contact. The
            // contact-profile refresh uses -1 and not a specific hash.
            updateContactsView();
            updateProfileView();
            updateChatMessagesView();
            updateContactProfileView(-1L);
            updateChat();
            updateQuestionsView();
            updateProfileNotificationsView();
        }
    }

    /**
     * Sets shouldReloadProfile and posts 1019 so the notifications part of the profile reloads.
     */
    private void updateProfileNotificationsView() {
        shouldReloadProfile = true;
        NotificationCenter.getInstance().postNotificationName(1019);
    }

    /**
     * Posts 1018 so photo screens reload their likes.
     */
    private void updatePhotoView() {
        NotificationCenter.getInstance().postNotificationName(1018);
    }

    /**
     * Posts 1007 with the local question id, so a listener can reload just that question.
     */
    private void updateQuestionsView(Long id) {
        NotificationCenter.getInstance().postNotificationName(1007, id);
    }

    private void updateQuestionsView() {
        NotificationCenter.getInstance().postNotificationName(1007);
    }

    /**
     * Posts 1016 with the server question id and whether the contribution list should scroll.
     */
    private void updateQuestionsChats(String questionId, boolean scroll) {
        NotificationCenter.getInstance().postNotificationName(1016, questionId, scroll);
    }

    /**
     * Posts 1008 with the contact's hashed phone, or -1 from processFriendFromArray.
     */
    private void updateContactProfileView(Long hash) {
        NotificationCenter.getInstance().postNotificationName(1008, hash);
    }

    private void updateChatMessagesView() {
    }

    /**
     * Static so the static upload callbacks can also use it. It sets shouldReloadProfile and posts
     * 1005.
     */
    private static void updateProfileView() {
        shouldReloadProfile = true;
        NotificationCenter.getInstance().postNotificationName(1005);
    }

    private void uploadProfilePictures() {
    }

    /**
     * Posts 1006 and sets shouldReloadContacts so contact lists reload now or when they are next
     * shown.
     */
    private void updateContactsView() {
        NotificationCenter.getInstance().postNotificationName(1006);
        shouldReloadContacts = true;
    }


    /**
     * Posts 1012 so the settings screen reloads, for example after a block state changes.
     */
    private void updateSettings() {
        NotificationCenter.getInstance().postNotificationName(1012);
    }

    /**
     * Stores the contact's photos under the contact's hashed phone.
     */
    private void processFriendPhotos(UserContact contact, ArrayList photos) {
        processPhotos(contact.getHashedPhone(), photos);
    }

    /**
     * Creates or updates one Photo per entry, keyed by file_id. New photos start with liked,
     * deleted, mine and out at 0. Counts below zero and timestamps of zero or less keep the stored
     * value, and entries without a file_id are skipped.
     */
    private void processPhotos(Long hashedPhone, ArrayList photos) {
        if (hashedPhone != null && photos != null && photos.size() > 0) {
            HashMap<String, Object> details;
            PacketMap detailsMap;
            String fileId;
            for (int i = 0; i < photos.size(); i++) {
                details = (HashMap<String, Object>) photos.get(i);
                detailsMap = new PacketMap(details);

                fileId = detailsMap.stringValueForKey("file_id");
                boolean newAdd = false;
                if (fileId != null) {
                    Photo photo = PhotoManager.getInstance().findPhotoByFileId(fileId);
                    if (photo == null) {
                        photo = new Photo();
                        photo.setImageFileId(fileId);
                        photo.setLiked(0);
                        photo.setDeleted(0);
                        photo.setMine(0);
                        photo.setOut(0);
                        newAdd = true;
                    }

                    photo.setHashedPhone(hashedPhone);

                    int likes = detailsMap.getIntForKey("total_likes");
                    if (likes > -1) {
                        photo.setTotalLikes(likes);
                    }

                    int favs = detailsMap.getIntForKey("total_favs");
                    if (favs > -1) {
                        photo.setTotalFavs(favs);
                    }

                    long timestamp = detailsMap.getLongForKey("timestamp");
                    if (timestamp > 0) {
                        photo.setTimestamp(AppUtilities.serverTimestampToMill(timestamp));
                    }


                    if (newAdd) {
                        PhotoManager.getInstance().savePhoto(photo);
                    } else {
                        PhotoManager.getInstance().updatePhoto(photo);
                    }

                }
            }
        }
    }

    /**
     * Handles a hookup confirmation found by message id. With STATUS_OK and both status and msg_id
     * present, an accepted hookup shows a "connected" notice and refreshes its chat room. With
     * 205, an accepted hookup shows a message worded by which side the user is on. When a name is
     * missing, the other person's profile is requested so later messages can show it.
     */
    private void processHookupConfirmationPacket(WebSocketPacket packet) {
        if (packet != null) {
            if (packet.status() == WebSocketPacket.STATUS_OK) {
                String status = packet.bodyHashMap().stringValueForKey("status");
                String messageId = packet.bodyHashMap().stringValueForKey("msg_id");

                if (!TextUtils.isEmpty(status) && !TextUtils.isEmpty(messageId)) {
                    Hookup hookup = HookupManager.getInstance().findByMessageId(messageId);
                    if (hookup != null) {
                        if (hookup != null) {
                            hookup.setStatus(status);
                            hookup.update();

                            // Only accepted hookups produce a notice; other statuses are stored
                            // without telling the user.
                            if (hookup.isAccepted()) {
                                String name = "somebody";
                                // If the user sent the request, the other party is the "to"
                                // contact; otherwise the user received it and the other party is
                                // the "from" contact.
                                if (isMe(hookup.getFromHashedPhone())) {
                                    UserContact toContact = hookup.toContact();
                                    if (toContact != null && toContact.nameOrUsername() != null) {
                                        name = toContact.nameOrUsername();
                                    } else if (toContact != null && toContact.getHashedPhone() != null) {
                                        WebSocketManager.getInstance().getUserProfileForUpdate(toContact.getHashedPhone());
                                    }
                                    showNotification("Sweet you are connected with " + name);
                                } else {
                                    UserContact fromContact = hookup.fromContact();
                                    if (fromContact != null && fromContact.nameOrUsername() != null) {
                                        name = fromContact.nameOrUsername();
                                    } else if (fromContact != null && fromContact.getHashedPhone() != null) {
                                        WebSocketManager.getInstance().getUserProfileForUpdate(fromContact.getHashedPhone());
                                    }
                                    showNotification("Sweet you are connected with " + name);
                                }

                                // The chat room holding the hookup message refreshes without
                                // scrolling, so the changed status shows in place.
                                ChatMessage message = ChatManager.getInstance().messageByMessageId(messageId);
                                if (message != null) {
                                    updateChat(message.getRoomId(), false);
                                }
                            }
                        }
                    }
                }
            } else if (packet.status() == 205) {
                // 205 carries the same fields, but here status and msg_id are not checked for
                // being empty before the lookup.
                String status = packet.bodyHashMap().stringValueForKey("status");
                String messageId = packet.bodyHashMap().stringValueForKey("msg_id");
                Hookup hookup = HookupManager.getInstance().findByMessageId(messageId);
                if (hookup != null) {

                    hookup.setStatus(status);
                    hookup.update();

                    if (hookup.isAccepted()) {
                        StringBuilder builder = new StringBuilder();
                        // The wording depends on the direction: a sent request gives "accepted
                        // your request", a received one gives "You accepted". When the user is
                        // neither side, the builder stays empty and nothing is shown.
                        if (isMe(hookup.getFromHashedPhone())) {
                            UserContact toContact = hookup.toContact();
                            if (toContact != null && toContact.nameOrUsername() != null) {
                                builder.append("Sweet! " + toContact.nameOrUsername()).append(" accepted your Beep request");
                            } else {
                                WebSocketManager.getInstance().getUserProfileForUpdate(hookup.getToHashedPhone());
                                builder.append("Sweet! Somebody accepted your Beep request");
                            }
                        } else if (isMe(hookup.getToHashedPhone())) {
                            UserContact fromContact = hookup.fromContact();
                            if (fromContact != null && fromContact.nameOrUsername() != null) {
                                builder.append("Nice! You accepted " + fromContact.nameOrUsername()).append("'s Beep request");
                            } else {
                                WebSocketManager.getInstance().getUserProfileForUpdate(hookup.getFromHashedPhone());
                                builder.append("Nice! You accepted somebody's Beep request");
                            }
                        }

                        // Skips the notice when neither direction matched the user's hashed phone.
                        if (builder.toString().length() > 0) {
                            showNotification(builder.toString());
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates or updates one Hookup per entry, keyed by (from, to, common contact) hashed phones.
     * If a chat message with the same message_id exists, the hookup attached to it also gets the
     * new status and a link to that message's local id.
     */
    private void processHookupsArray(WebSocketPacket packet) {
        if (packet != null && packet.status() == WebSocketPacket.STATUS_OK) {
            ArrayList<HashMap<String, Object>> array = packet.bodyArray();
            if (array != null && array.size() > 0) {
                HashMap<String, Object> item;
                PacketMap packetMap;
                for (int i = 0; i < packet.bodyArray().size(); i++) {
                    item = array.get(i);
                    if (item != null) {
                        packetMap = new PacketMap(item);

                        Long fromHashedPhone = packetMap.getLongForKey("from_user_hashed_phone");
                        Long toHashedPhone = packetMap.getLongForKey("to_user_hashed_phone");
                        Long commonHashedhone = packetMap.getLongForKey("common_contact_hashed_phone");
                        String messageId = packetMap.stringValueForKey("message_id");
                        String status = packetMap.stringValueForKey("status");
                        Long timestamp = packetMap.getLongForKey("timestamp");

                        Hookup hookup = HookupManager.getInstance().findByFromToCommon(fromHashedPhone, toHashedPhone, commonHashedhone);
                        boolean newHookup = false;
                        if (hookup == null) {
                            hookup = new Hookup();
                            // A new hookup takes the server message id as its ref, since no local
                            // ref was ever made for it.
                            hookup.setHookupRef(messageId);
                            newHookup = true;
                        }

                        hookup.setMessageId(messageId);
                        hookup.setStatus(status);
                        hookup.setCommonContactHashedPhone(commonHashedhone);
                        hookup.setToHashedPhone(toHashedPhone);
                        hookup.setFromHashedPhone(fromHashedPhone);
                        if (timestamp != null)
                            hookup.setTimestamp(AppUtilities.serverTimestampToMill(timestamp));

                        if (newHookup)
                            HookupManager.getInstance().saveHookup(hookup);
                        else
                            HookupManager.getInstance().updateHookup(hookup);

                        // A null message_id skips the message link, so the hookup row is still
                        // stored by itself.
                        if (messageId != null) {
                            ChatMessage message = ChatManager.getInstance().messageByMessageId(messageId);
                            if (message != null) {
                                Hookup msgHookup = message.getHookup();
                                if (msgHookup != null && status != null) {
                                    msgHookup.setStatus(status);
                                    msgHookup.setMessageLongId(message.getId());
                                    msgHookup.update();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only CONFIRM and GET hookup replies are handled; other hookup actions are ignored.
     */
    private void processHookupPacket(WebSocketPacket packet) {
        if (packet != null) {
            switch (packet.getAction()) {
                case CONFIRM:
                    processHookupConfirmationPacket(packet);
                    break;
                case GET:
                    processHookupsArray(packet);

                    break;
                default:
                    break;
            }
        }
    }

    /**
     * SEND is the reply to the user's own message, RECEIVED is an incoming message pushed by the
     * server, and GET is a page of history.
     */
    private void processMessagePacket(WebSocketPacket packet) {
        if (packet != null) {
            switch (packet.getAction()) {
                case SEND:
                    processSentMessage(packet);
                    break;

                case RECEIVED:
                    processReceivedMessagePacket(packet);
                    break;

                case GET:
                    processMessageHistory(packet);
                    break;

                default: {

                }

            }

        }
    }


    /**
     * Stores one history message if it is not already stored, matching first by message_ref and
     * then by message_id. Each type is sent to the chat session, and hookups and recommendations
     * also get their own rows. An analytics event is tracked, and chat rooms other than hookups
     * are refreshed.
     */
    private void processHistoryMessage(PacketMap packetMap) {

        if (packetMap != null) {
            String messageId = packetMap.stringValueForKey("message_id");
            Long senderHashedPhone = packetMap.getLongForKey("sender_hashed_phone");
            String roomId = packetMap.stringValueForKey("room_id");
            String roomType = packetMap.stringValueForKey("room_type");
            // History entries without a room type are treated as plain chat.
            if (roomType == null) roomType = ChatManager.ChatSessionType.CHAT.toString();
            String messageType = packetMap.stringValueForKey("message_type");
            String content = packetMap.stringValueForKey("content");
            String contentFile = packetMap.stringValueForKey("message_file_id");
            Long timestamp = packetMap.getLongForKey("timestamp");
            String messageRef = packetMap.stringValueForKey("message_ref");

            // Without a client ref the server id stands in as the ref, so the ref lookup below can
            // still find earlier copies.
            if (messageRef == null) {
                messageRef = messageId;
            }

            // Set message room id to the sender id if sent to me.
            // This makes sure messages are in one group table
            if (roomId != null && roomId.equalsIgnoreCase(String.valueOf(UserSettings.getInstance().getHashedPhone()))) {
                // Example: the user's hashed phone is 42 and contact 7 sends to room "42". The
                // room becomes "7", the same room as the user's own messages to 7.
                roomId = senderHashedPhone.toString();
            }

            if (messageRef != null) {
                // Looked up by ref first, because a message the user sent may be stored locally
                // under its ref before the server id was recorded.
                ChatMessage message = ChatManager.getInstance().getMessageByRef(messageRef);
                if (message == null) {
                    message = ChatManager.getInstance().messageByMessageId(messageId);
                }

                // Only messages not yet stored are created; a message that is already stored is
                // left unchanged, including its status.
                if (message == null) {
                    message = new ChatMessage();

                    message.setContent(content);
                    message.setMessageId(messageId);
                    message.setMine(isMe(senderHashedPhone) ? 1 : 0);
                    message.setRoomId(roomId);
                    message.setRoomType(roomType);
                    message.setOut(0);
                    message.setSent(1);
                    message.setContentFileId(contentFile);
                    message.setMessageRef(messageRef);
                    message.setMessageType(messageType);
                    // Server timestamps are converted to milliseconds on the message.
                    message.setTimestamp(AppUtilities.serverTimestampToMill(timestamp));

                    // Hookup intro, hookup, recommendation, photo and text messages are added to a
                    // chat session. Gift and sticker messages are only tracked and never stored.
                    if (message.isHookupIntro()) {
                        addMessageToChatSession(message);
                    } else if (message.isHookup()) {
                        Long from_user = packetMap.getLongForKey("from_user");
                        Long to_user = packetMap.getLongForKey("to_user");
                        Long common = packetMap.getLongForKey("common");

                        // The hookup row is written only when all three ids are present, but the
                        // message is still added to its session either way.
                        if (from_user != null && to_user != null && common != null) {
                            Hookup hookup = HookupManager.getInstance().findByMessageId(messageId);
                            if (hookup == null) {
                                hookup = new Hookup();
                                hookup.setFromHashedPhone(from_user);
                                hookup.setToHashedPhone(to_user);
                                hookup.setMessageId(messageId);
                                hookup.setHookupRef(messageRef);
                                hookup.setTimestamp(timestamp);
                                hookup.setOut(0);
                                hookup.setMine(isMe(from_user) ? 1 : 0);
                                hookup.setStatus(packetMap.stringValueForKey("s_status"));


                                HookupManager.getInstance().saveHookup(hookup);
                            } else {
                                hookup.setStatus(packetMap.stringValueForKey("s_status"));
                                HookupManager.getInstance().updateHookup(hookup);
                            }
                        }

                        addMessageToChatSession(message);
                    } else if (message.isRecommendation()) {
                        // Recommendation history uses the keys "to", "common" and "recommend"; the
                        // row is stored only when all three are present, and the message is added
                        // either way.
                        Long to_user = packetMap.getLongForKey("to");
                        Long common_user = packetMap.getLongForKey("common");
                        Long recommended = packetMap.getLongForKey("recommend");

                        if (to_user != null && common_user != null && recommended != null) {
                            Recommendation recommendation = RecommendationManager.getInstance().getRecommendationByMessageId(messageId);
                            if (recommendation == null) {
                                recommendation = new Recommendation();
                                recommendation.setToHashedPhone(to_user);
                                recommendation.setCommonContactHashedPhone(common_user);
                                recommendation.setRecommendedHashedPhone(recommended);
                                recommendation.setTimestamp(timestamp);
                                recommendation.setMine(isMe(common_user) ? 1 : 0);
                                recommendation.setOut(0);
                                recommendation.setStatus(packetMap.stringValueForKey("s_status"));

                                RecommendationManager.getInstance().saveRecommendation(recommendation);
                            } else {
                                recommendation.setStatus(packetMap.stringValueForKey("s_status"));
                                RecommendationManager.getInstance().updateRecommendation(recommendation);
                            }
                        }

                        addMessageToChatSession(message);
                    } else if (message.isPhoto()) {
                        addMessageToChatSession(message);
                    } else if (message.isText()) {
                        addMessageToChatSession(message);
                    } else if (message.isGift()) {
                    } else if (message.isSticker()) {

                    }


                    // Any JSON error while building the analytics properties is logged, and the
                    // event is still tracked with whatever properties were added.
                    JSONObject log = new JSONObject();
                    try {
                        log.put("Message Id", message.getMessageId());
                        log.put("Message Type", message.getMessageType());
                        log.put("Room Type", message.getRoomType());
                        log.put("Room Id", message.getRoomId());
                        log.put("Message Time", message.getTimestamp());
                    } catch (Exception e) {
                        Log("BeepApplication", "Error wile sending mixpanel event");
                        AppUtilities.logError(e);
                    }
                    MixPanelManager.track("Message Delivered", log);


                    // Hookup and hookup-intro messages do not trigger a chat refresh here.
                    if (!message.isHookup() && !message.isHookupIntro()) {
                        updateChat(message.getRoomId(), false);
                    }
                }
            }
        }
    }

    /**
     * Processes every history entry with a message_id. All those ids are acknowledged to the
     * server in one delivery notification. Then 1010 and 1011 are posted with scroll=false so chat
     * screens reload without jumping. Nothing is acknowledged or posted if no entry had an id.
     */
    private void processMessageHistory(WebSocketPacket packet) {
        if (packet != null) {
            ArrayList array = packet.bodyArray();
            if (array != null) {
                HashMap<String, Object> details;
                PacketMap packetMap;
                ArrayList<String> messages = new ArrayList<>();

                for (int i = 0; i < array.size(); i++) {
                    details = (HashMap<String, Object>) array.get(i);
                    if (details != null) {
                        packetMap = new PacketMap(details);
                        String messageId = packetMap.stringValueForKey("message_id");
                        if (messageId != null) {
                            messages.add(messageId);
                            processHistoryMessage(packetMap);
                        }
                    }
                }

                // Acknowledges once for the whole batch rather than once per message.
                if (messages.size() > 0) {
                    WebSocketManager.getInstance().sendDeliveryNotification(messages.toArray(new String[messages.size()]), "message", true);

                    Events.AppEvent event = new Events.AppEvent(Events.AppEventType.DATA);
                    event.put("scroll", false);
                    NotificationCenter.getInstance().postNotificationName(1010, event);
                    NotificationCenter.getInstance().postNotificationName(1011, event);
                }
            }
        }
    }

    /**
     * Handles the server's reply to a message the user sent, matched by the client ref. The ref is
     * taken from "ref" in the packet map, or "id" if there is no "ref". STATUS_OK records the
     * server id and marks the message sent. 205, 206 and 207 all delete the local copy and touch
     * its session.
     */
    private void processSentMessage(WebSocketPacket packet) {
        if (packet != null) {
            String ref = null;
            if (packet.getMap() != null)
                ref = packet.getMap().stringValueForKey("ref");
            if (ref == null && packet.getMap() != null) {
                ref = packet.getMap().stringValueForKey("id");
            }

            if (packet.status() == WebSocketPacket.STATUS_OK) {// Is this a successful response

                if (ref != null) {
                    ChatMessage message = ChatManager.getInstance().getMessageByRef(ref);
                    if (message != null) {
                        PacketMap map = packet.bodyHashMap();

                        // The server's message id replaces the local placeholder, and later
                        // delivery packets find the message by this id.
                        String messageId = map.stringValueForKey("message_id");

                        message.setMessageId(messageId);
                        message.setSent(1);
                        message.setMine(1);

                        // Hookup messages also create or update the Hookup keyed by (from, to,
                        // common) so it points to the server id and stores the new status.
                        if (message.isHookup()) {
                            Long from_user = map.getLongForKey("from_user");
                            Long to_user = map.getLongForKey("to_user");
                            Long common = map.getLongForKey("common");

                            Hookup hookup = HookupManager.getInstance().findByFromToCommon(from_user, to_user, common);

                            if (hookup != null) {
                                hookup.setMessageId(message.getMessageId());
                                hookup.setStatus(map.stringValueForKey("s_status"));
                                hookup.update();
                            } else {
                                hookup = new Hookup();
                                hookup.setFromHashedPhone(from_user);
                                hookup.setToHashedPhone(to_user);
                                hookup.setCommonContactHashedPhone(common);
                                hookup.setTimestamp(message.getTimestamp());
                                hookup.setStatus(map.stringValueForKey("s_status"));
                                hookup.setHookupRef(message.getMessageRef());
                                hookup.setMessageId(message.getMessageId());

                                hookup.save();
                            }
                        }

                        // The message row is saved before the chat refresh, so the screen reads
                        // the sent state; the delivery notification and the sent sound follow.
                        ChatManager.getInstance().updateMessage(message);

                        updateChat(message.getRoomId(), false);

                        WebSocketManager.getInstance().sendDeliveryNotification(message.getMessageId(), "message", false);

                        AppUtilities.playSentMessageSound();
                    }
                }
            } else if (packet.status() == 205) {
                // The message is deleted when the server rejects it with 205, 206 or 207, and the
                // session's last-updated time is touched so lists re-sort without it.
                if (ref != null) {
                    ChatMessage message = ChatManager.getInstance().getMessageByRef(ref);

                    if (message != null) {
                        String roomId = message.getRoomId();
                        ChatManager.getInstance().deleteMessage(message);
                        ChatSession session = ChatManager.getInstance().sessionByRoomId(roomId);
                        if (session != null) {
                            session.updateLastUpdated();
                        }
                    }
                }
            } else if (packet.status() == 206) {
                if (ref != null) {
                    ChatMessage message = ChatManager.getInstance().getMessageByRef(ref);
                    if (message != null) {
                        String roomId = message.getRoomId();
                        ChatManager.getInstance().deleteMessage(message);
                        ChatSession session = ChatManager.getInstance().sessionByRoomId(roomId);
                        if (session != null) {
                            session.updateLastUpdated();
                        }
                    }
                }
            } else if (packet.status() == 207) {
                if (ref != null) {
                    ChatMessage message = ChatManager.getInstance().getMessageByRef(ref);
                    if (message != null) {
                        String roomId = message.getRoomId();
                        ChatManager.getInstance().deleteMessage(message);
                        ChatSession session = ChatManager.getInstance().sessionByRoomId(roomId);
                        if (session != null) {
                            session.updateLastUpdated();
                        }
                    }
                }
            }
        }
    }

    private void showDialogWithTitle(String subject, String contents) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getApplicationContext())
                .setMessage(contents)
                .setTitle(subject);
        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    /**
     * Handles an incoming chat message. Messages sent by the user and hookups where the user is
     * the "friend" are dropped; a message id already stored does nothing. A new message is stored
     * by type. If it has no session and is not a hookup, it is only acknowledged. Otherwise the
     * method shows an in-app notice, shows a system notification when in the background or with
     * the screen off, refreshes and scrolls the room, plays a sound and acknowledges delivery.
     */
    private void processReceivedMessagePacket(WebSocketPacket packet) {
        if (packet != null && packet.status() == WebSocketPacket.STATUS_OK) {
            Log("BeepApplication", "Processing received message");
            Long fromHashedPhone = packet.bodyHashMap().getLongForKey("from");
            String messageType = packet.bodyHashMap().stringValueForKey("type");
            String roomType = packet.bodyHashMap().stringValueForKey("room_type");
            String roomId = packet.bodyHashMap().stringValueForKey("room_id");
            String messageId = packet.bodyHashMap().stringValueForKey("message_id");
            String content = packet.bodyHashMap().stringValueForKey("content");
            String contentFile = packet.bodyHashMap().stringValueForKey("file_id");
            String messageRef = packet.bodyHashMap().stringValueForKey("ref");
            Long timestamp = packet.bodyHashMap().getLongForKey("timestamp");

            if (messageId != null) {
                Log("BeepApplication", "Message for received message: " + messageId);
                // Copies of the user's own messages that come back from the server are ignored
                // completely and not acknowledged.
                if (!isMe(fromHashedPhone)) {

                    // A hookup that names the user as "friend" is acknowledged and then dropped,
                    // so it is neither stored nor shown.
                    if (messageType != null && messageType.equalsIgnoreCase("hookup")) {
                        Long friendHashedPhone = packet.longValueForKey("friend");
                        if (isMe(friendHashedPhone)) {
                            WebSocketManager.getInstance().sendDeliveryNotification(messageId, "message", true);
                            return;
                        }
                    }

                    // A message already stored is ignored without a second acknowledgement.
                    ChatMessage message = ChatManager.getInstance().messageByMessageId(messageId);
                    if (message == null) {
                        // Message object
                        Log("BeepApplication", "Adding new received message");
                        message = new ChatMessage();
                        message.setRoomId(roomId);
                        message.setRoomType(roomType);
                        message.setSenderHashedPhone(fromHashedPhone);
                        message.setSent(1);
                        message.setDelivered(1);
                        message.setOut(0);
                        message.setMessageId(messageId);
                        message.setTimestamp(AppUtilities.serverTimestampToMill(timestamp));
                        message.setContent(content);
                        message.setContentFileId(contentFile);
                        message.setMessageType(messageType);
                        message.setMine(isMe(fromHashedPhone) ? 1 : 0);
                        message.setMessageRef(messageRef);

                        // Each type handler adds the message to its session. A hookup intro may
                        // first change the room to the other party; gifts and stickers are never
                        // added.
                        if (message.isHookupIntro()) {
                            processHookupIntroMessage(message, packet);
                        } else if (message.isHookup()) {
                            processHookupMessage(message, packet);
                        } else if (message.isRecommendation()) {
                            processRecommendationMessage(message, packet);
                        } else if (message.isPhoto()) {
                            processPhotoMessage(message, packet);
                        } else if (message.isText()) {
                            processTextMessage(message, packet);
                        } else if (message.isGift()) {
                        } else if (message.isSticker()) {
                        }

                        ChatSession session = ChatManager.getInstance().sessionByRoomId(message.getRoomId());

                        // For a non-hookup message, a missing session means it was not stored in a
                        // chat room (for example, a non-chat room type), so it is only
                        // acknowledged.
                        if (session != null) {
                            session.updateLastUpdated();
                        } else if (!message.isHookup()) {
                            // Not a chat room: the message is not stored or shown, only confirmed
                            WebSocketManager.getInstance().sendDeliveryNotification(message.getMessageId(), "message", true);
                            return;
                        }

                        // Hookups produce an APP_NOTICE titled "Request". Other messages produce a
                        // CHAT_MESSAGE event with the session title, the room and the sender's
                        // profile image when the sender is stored.
                        Events.InAppEvent event;
                        if (message.isHookup()) {
                            event = new Events.InAppEvent(Events.InAppEventType.APP_NOTICE);
                            event.put("title", "Request");
                            event.put("msg", message.getNotificationMessage());
                        } else {
                            event = new Events.InAppEvent(Events.InAppEventType.CHAT_MESSAGE);
                            event.put("title", "" + session.getTitle());
                            event.put("room", session.getRoomId());
                            event.put("msg", message.getNotificationMessage());

                            UserContact contact = ContactManager.getInstance().findByHashedPhone(message.getSenderHashedPhone());
                            if (contact != null) {
                                event.put("image", contact.getProfileImageFile());
                            }
                        }

                        // A system notification carries the room id as a long so tapping it can
                        // open that chat; both branches build the same notification.
                        if (IsBackground() || isScreenOn == false) {
                            if (!message.isHookup()) {
                                showChatPushNotification(session.getTitle() + ": " + message.getNotificationMessage(), Long.parseLong(session.getRoomId()));
                            } else {
                                showChatPushNotification(session.getTitle() + ": " + message.getNotificationMessage(), Long.parseLong(session.getRoomId()));
                            }
                        }

                        // Show message inside the app
                        NotificationCenter.getInstance().postNotificationName(1020, event);

                        // show=true sets the event's "scroll" value, so the open room jumps to the
                        // new message.
                        updateChat(message.getRoomId(), true);

                        playReceivedMessageSound();

                        // Delivery is acknowledged only after the message is stored and shown.
                        WebSocketManager.getInstance().sendDeliveryNotification(message.getMessageId(), "message", true);


                        if (message.isRecommendation() || message.isPhoto()) {
                            notificationAlert();
                        }

                        // A hookup received while the app is visible also reloads the user's
                        // profile.
                        if (message.isHookup() && !BeepApplication.IsBackground()) {
                            updateProfileView();
                        }
                    }
                }
            }
        }
    }

    /**
     * For a positive "recommend" value it creates or updates the Recommendation found by message
     * id. The Recommendation records the user as the receiver, the sender as the common contact,
     * and status "init". The message is added to its session even when there is no recommended
     * user.
     */
    private void processRecommendationMessage(ChatMessage message, WebSocketPacket packet) {
        long recommendedUser = packet.longValueForKey("recommend");
        if (recommendedUser > 0) {
            Recommendation recommendation = RecommendationManager.getInstance().getRecommendationByMessageId(message.getMessageId());
            if (recommendation == null) {
                recommendation = new Recommendation();
                recommendation.setMessageId(message.getMessageId());
                RecommendationManager.getInstance().saveRecommendation(recommendation);
            }

            recommendation.setOut(0);
            recommendation.setMine(isMe(message.getSenderHashedPhone()) ? 1 : 0);
            recommendation.setMessageId(message.getMessageId());
            recommendation.setRecommendedHashedPhone(recommendedUser);
            recommendation.setToHashedPhone(UserSettings.getInstance().getHashedPhone());
            recommendation.setCommonContactHashedPhone(message.getSenderHashedPhone());
            recommendation.setTimestamp(message.getTimestamp());
            recommendation.setStatus("init");

            RecommendationManager.getInstance().updateRecommendation(recommendation);
        }

        addMessageToChatSession(message);
    }

    private void processPhotoMessage(ChatMessage message, WebSocketPacket packet) {
        addMessageToChatSession(message);
    }

    /**
     * The content of a hookup intro is JSON with "to" and "from" objects, each holding a "phone".
     * The room becomes the party that is not the user, so the intro shows in that person's chat.
     * Any parse error is printed and the message keeps its original room.
     */
    private void processHookupIntroMessage(ChatMessage message, WebSocketPacket packet) {
        try {
            if (message.isHookupIntro()) {
                HashMap map = JsonUtil.fromString(message.getContent());
                PacketMap to_data = new PacketMap((HashMap) map.get("to"));
                PacketMap from_data = new PacketMap((HashMap) map.get("from"));

                Long to_phone = to_data.getLongForKey("phone");
                Long from_phone = from_data.getLongForKey("phone");

                if (isMe(to_phone)) {
                    message.setRoomId(from_phone.toString());
                } else if (isMe(from_phone)) {
                    message.setRoomId(to_phone.toString());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        addMessageToChatSession(message);
    }

    private void processTextMessage(ChatMessage message, WebSocketPacket packet) {
        Log("BeepApplication", "Processing text message");
        addMessageToChatSession(message);
    }

    /**
     * Makes sure the user has a profile for the other party in a hookup, requesting it from the
     * server if it is not stored. Then it creates or updates the Hookup keyed by (from, to,
     * common) and adds the message to its session.
     */
    private void processHookupMessage(ChatMessage message, WebSocketPacket packet) {
        PacketMap map = packet.bodyHashMap();
        Long from_user = map.getLongForKey("from_user");
        Long to_user = map.getLongForKey("to_user");
        Long common = map.getLongForKey("common");

        if (common.equals(ChatManager.BEEP_ROOM)) {

        }

        if (message.isHookup()) {
            // If the user is the receiver, the sender's profile is needed; otherwise the
            // receiver's profile is needed.
            if (isMe(to_user)) {// Get this user's profile
                // Check if we have the from contact in our contact list
                UserContact fromContact = ContactManager.getInstance().findByHashedPhone(from_user);
                if (fromContact == null) {// if not, get it from our server

                    WebSocketManager.getInstance().getUserProfileForUpdate(from_user);
                }
            } else {
                // Check if we have the to contact in our contact list
                UserContact toContact = ContactManager.getInstance().findByHashedPhone(to_user);
                if (toContact == null) {// if not, get it from our server
                    WebSocketManager.getInstance().getUserProfileForUpdate(to_user);
                }
            }
        }

        // Keyed the same way as in processSentMessage, so a hookup the user created and one pushed
        // by the server end up in the same row.
        Hookup hookup = HookupManager.getInstance().findByFromToCommon(from_user, to_user, common);

        if (hookup != null) {
            hookup.setMessageId(message.getMessageId());
            hookup.setStatus(map.stringValueForKey("s_status"));
            hookup.update();
        } else {
            hookup = new Hookup();
            hookup.setFromHashedPhone(from_user);
            hookup.setToHashedPhone(to_user);
            hookup.setCommonContactHashedPhone(common);
            hookup.setTimestamp(message.getTimestamp());
            hookup.setStatus(map.stringValueForKey("s_status"));
            hookup.setHookupRef(message.getMessageRef());
            hookup.setMessageId(message.getMessageId());

            hookup.save();
        }

        addMessageToChatSession(message);
    }

    /**
     * Only chat-type messages are stored. The session is found by room id, or created for the
     * contact whose hashed phone is the room id. If that contact is not stored, a minimal app-user
     * contact is saved first. The message is linked to the session and saved, and the unread count
     * goes up for everything except hookups.
     */
    private void addMessageToChatSession(ChatMessage message) {
        if (message.isChat()) {
            if (message.isHookup()) {
            }

            ChatSession session = ChatManager.getInstance().sessionByRoomId(message.getRoomId());
            if (session == null) {
                // The room id must parse as a long hashed phone; any other room id throws out of
                // this method.
                UserContact contact = ContactManager.getInstance().findByHashedPhone(Long.parseLong(message.getRoomId()));
                if (contact == null) {
                    contact = new UserContact();
                    contact.setIsBeepUser(1);
                    contact.setBlocked(0);
                    contact.setHashedPhone(Long.parseLong(message.getRoomId()));

                    ContactManager.getInstance().saveContact(contact);
                }

                session = ChatManager.getInstance().createChatSession(contact);
            }

            // The session id must be set before addMessage so the stored row belongs to the
            // session.
            message.setChatSessionId(session.getId());

            // Add to chat message data
            ChatManager.getInstance().addMessage(message);

            // A null unread count is set to 0 before increaseUnread is called.
            if (session.getUnreadCount() == null) {
                session.setUnreadCount(0);
            }

            if (!message.isHookup()) {
                // Don't increase unread for hookup requests
                session.increaseUnread();
            }
            // The session is saved and its last-updated time touched after the unread change, so
            // session lists show the new count and order.
            ChatManager.getInstance().updateSession(session);
            session.updateLastUpdated();
        }
    }

    private void notificationAlert() {
    }

    private void updateChat() {
    }


    /**
     * Posts 1010 with the room id and the scroll flag, and sets shouldReloadMessages so chat
     * screens that are not open reload later.
     */
    private void updateChat(String roomId, boolean show) {
        Log("BeepApplication", "Updating chats from main app");
        Events.AppEvent event = new Events.AppEvent(Events.AppEventType.DATA);
        event.put("room_id", roomId);
        event.put("scroll", show);
        NotificationCenter.getInstance().postNotificationName(1010, event);
        shouldReloadMessages = true;
    }

    /**
     * Compares with the hashed phone in UserSettings. A null argument is false and does not reach
     * the comparison.
     */
    public static boolean isMe(Long hashedPhone) {
        return hashedPhone != null && UserSettings.getInstance().getHashedPhone().equals(hashedPhone);
    }

    private void processFilesPacket(WebSocketPacket packet) {

    }

    /**
     * DELIVERED shares processMessageDelivery with the ME class. INTRO also refreshes the profile
     * and its notifications, and LUCKY uses the same handler as CONTACTS.
     */
    private void processAlertPacket(WebSocketPacket packet) {
        if (packet != null) {
            switch (packet.getAction()) {

                case DELIVERED:
                    processMessageDelivery(packet);
                    break;

                case INTRO:
                    processIntroductionPacket(packet);
                    updateProfileView();
                    updateProfileNotificationsView();
                    break;

                case LUCKY:
                    processLuckyPacket(packet);
                    break;

                case TYPING:
                    processTypingAlertPacket(packet);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Stores the typing state for the room and, when the sender is known, posts 1017 with from,
     * room, start and room_type. A started typing event also marks the sender online, since only
     * someone connected can be typing.
     */
    private void processTypingAlertPacket(WebSocketPacket packet) {
        if (packet != null && packet.status() == WebSocketPacket.STATUS_OK) {
            PacketMap map = packet.bodyHashMap();
            if (map != null) {
                String room = map.stringValueForKey("room");
                Long from = map.getLongForKey("from");
                String roomType = map.stringValueForKey("room_type");
                Boolean status = map.getBoolForKey("start");

                ChatManager.getInstance().setRoomTyping(room, status);
                if (from != null) {

                    Events.AppEvent event = new Events.AppEvent(Events.AppEventType.DATA);
                    event.put("from", from);
                    event.put("room", room);
                    event.put("start", status);
                    event.put("room_type", roomType);

                    if (status)
                        ContactManager.getInstance().setIsOnline(from, true);

                    NotificationCenter.getInstance().postNotificationName(1017, event);
                }
            }
        }
    }

    /**
     * The body can be a single introduction map or a list of them; any other type is ignored. The
     * notifications view refreshes once at the end.
     */
    private void processIntroductionPacket(WebSocketPacket packet) {
        if (packet != null) {
            Object obj = packet.bodyObject();
            if (obj != null) {
                if (obj instanceof HashMap) {
                    processIntroduction((HashMap) obj);
                } else if (obj instanceof ArrayList) {
                    ArrayList array = (ArrayList) obj;
                    HashMap intro;
                    for (int i = 0; i < array.size(); i++) {
                        intro = (HashMap) array.get(i);
                        processIntroduction(intro);
                    }
                }

                updateProfileNotificationsView();
            }
        }
    }

    private void processIntroduction(HashMap intro) {
        if (intro != null) {
            processIntroduction(new PacketMap(intro));
        }
    }

    /**
     * Creates or updates the IntroRequest keyed by (from, to) hashed phones. Only the fields
     * present in the packet are copied. The request is marked sent and saved, and the profile
     * notifications reload. Both hashed phones must be present.
     */
    private void processIntroduction(PacketMap map) {
        if (map != null) {
            Long fromHashedPhone = map.getLongForKey("from_user_hashed_phone");
            Long toHashedPhone = map.getLongForKey("to_user_hashed_phone");

            String toUserId = map.stringValueForKey("to_user_id");
            String fromUserId = map.stringValueForKey("from_user_id");

            String username = map.stringValueForKey("username");
            String userImage = map.stringValueForKey("user_img");
            Long timestamp = map.getLongForKey("timestamp");
            Integer status = map.getIntForKey("status");

            if (fromHashedPhone != null && toHashedPhone != null) {
                IntroRequest request = ContactManager.getInstance().findIntroBySender(fromHashedPhone, toHashedPhone);

                if (request == null) {
                    request = new IntroRequest();
                    request.setFromUserHashedPhone(fromHashedPhone);
                    request.setToUserHashedPhone(toHashedPhone);
                    ContactManager.getInstance().saveIntroRequest(request);
                }

                // mine is 1 when the user sent the introduction; out is 0 because the row came
                // from the server.
                request.setMine(isMe(fromHashedPhone) ? 1 : 0);
                request.setOut(0);

                if (fromUserId != null)
                    request.setFromUserId(fromUserId);

                if (toUserId != null) {
                    request.setToUserId(toUserId);
                }

                if (username != null) {
                    request.setFromUsername(username);
                }

                if (userImage != null) {
                    request.setFromUserImage(userImage);
                }

                if (status != null) {
                    request.setStatus(status);
                }

                if (timestamp != null) {
                    request.setTimestamp(AppUtilities.serverTimestampToMill(timestamp));
                }

                // A request that comes from the server is already on the server, so it counts as
                // sent.
                request.setSent(1);

                ContactManager.getInstance().updateIntroRequest(request);


                updateProfileNotificationsView();
            }
        }
    }

    /**
     * DELIVERED marks messages delivered; GET is the user's own profile.
     */
    private void processMePacket(WebSocketPacket packet) {
        if (packet != null) {
            switch (packet.getAction()) {
                case DELIVERED:
                    processMessageDelivery(packet);
                    break;
                case GET:
                    processUserProfilePacket(packet);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Marks a stored message as delivered, and as sent when the user wrote it. It saves and
     * refreshes the room, then acknowledges the delivery to the server. If the message id is not
     * stored yet, the id is kept in ChatManager instead.
     */
    private void processMessageDelivery(WebSocketPacket packet) {
        if (packet != null) {
            PacketMap map = packet.bodyHashMap();
            if (map != null && packet.status() == WebSocketPacket.STATUS_OK) {
                String messageId = map.stringValueForKey("message_id");
                if (messageId != null) {
                    ChatMessage message = ChatManager.getInstance().messageByMessageId(messageId);
                    if (message != null) {
                        Log("BeepApplication", "Received delivery notification for message :" + messageId);
                        if (isMe(message.getSenderHashedPhone())) {
                            message.setSent(1);
                        }
                        message.setDelivered(1);
                        ChatManager.getInstance().updateMessage(message);
                        updateChat(message.getRoomId(), false);

                        WebSocketManager.getInstance().acknowledgeDelivery(new String[]{messageId});
                    } else {
                        // Keeps the id for a delivery that came before the message was stored; no
                        // acknowledgement is sent for it here.
                        ChatManager.addDeliveredMessageId(messageId);
                    }
                }
            }
        }
    }

    /**
     * Copies the user's own profile from the server into UserSettings and the analytics profile.
     * It covers email, gender, names, country, phone, hashed phone, status message and counts.
     * Then it stores the user's photos and refreshes the profile views.
     */
    private void processUserProfilePacket(WebSocketPacket packet) {
        if (packet != null && packet.status() == WebSocketPacket.STATUS_OK && packet.bodyHashMap() != null) {
            PacketMap map = packet.bodyHashMap();

            String email = map.stringValueForKey("email");
            String gender = map.stringValueForKey("gender");
            String userName = map.stringValueForKey("user_name");
            String userCountry = map.stringValueForKey("country");
            String phone_number = map.stringValueForKey("phone");
            Long hashedPhone = map.getLongForKey("hashed_phone");
            String profilePicture = map.stringValueForKey("profile_picture_file");
            String userId = map.stringValueForKey("user_id");

            if (userId != null) {
                AppUtilities.setMixPanelProfile("User Id", userId);
            }

            if (profilePicture != null) {
                UserSettings.getInstance().saveProfilePicture(profilePicture);
                AppUtilities.setMixPanelProfile("Picture", profilePicture);
            }

            if (email != null) {
                UserSettings.getInstance().saveEmail(email);
                AppUtilities.setMixPanelProfile("$email", email);
            }

            String ageRange = map.stringValueForKey("age_range");
            if (ageRange != null) {
                UserSettings.getInstance().saveAgeRange(ageRange);
            } else {
                UserSettings.getInstance().saveAgeRange("None");
            }

            // Only "male" or "female" (any case, surrounding spaces ignored) is saved; other
            // values leave the stored gender as it is.
            if (gender != null && (gender.toLowerCase().trim().equalsIgnoreCase("male") || gender.toLowerCase().trim().equalsIgnoreCase("female"))) {
                UserSettings.getInstance().saveGender(gender);
                AppUtilities.setMixPanelProfile("$gender", gender);
            }

            if (!TextUtils.isEmpty(userId)) {
                UserSettings.getInstance().saveUserId(userId);
                AppUtilities.setMixPanelProfile("User Id", userId);
            }

            // A server user name is saved as both username and name. Without one, analytics gets
            // the stored username, else the stored name.
            if (userName != null) {
                UserSettings.getInstance().saveUsername(userName);
                AppUtilities.setMixPanelProfile("$name", userName);
                UserSettings.getInstance().saveName(userName);
            } else {
                // Fall back to the stored user name, then the stored name
                if (!TextUtils.isEmpty(UserSettings.getInstance().getUserName()))
                    AppUtilities.setMixPanelProfile("$name", UserSettings.getInstance().getUserName());
                else {
                    if (!TextUtils.isEmpty(UserSettings.getInstance().getName())) {
                        AppUtilities.setMixPanelProfile("$name", UserSettings.getInstance().getName());
                    }
                }
            }

            if (userCountry != null) {
                UserSettings.getInstance().saveCountry(userCountry);
                AppUtilities.setMixPanelProfile("User Country", userCountry);
            }

            if (phone_number != null) {
                // Initializing formatted phone number
                UserSettings.getInstance().saveFormattedTelNumber(phone_number);
                AppUtilities.setMixPanelProfile("$phone", phone_number);
            } else {
                if (UserSettings.getInstance().getFormattedTelNumber() != null) {
                    AppUtilities.setMixPanelProfile("$phone", UserSettings.getInstance().getFormattedTelNumber());
                }
            }

            // The hashed phone is saved before processPhotos below reads it back, so on a first
            // profile load the photos are stored under the new value.
            if (hashedPhone != null) {
                UserSettings.getInstance().saveHashedPhone(hashedPhone);
            }

            // A status message is created only when no active one exists locally, so a status the
            // user set on the device is not replaced.
            String statusId = map.stringValueForKey("status_id");
            StatusMessage activeMessage = StatusMessageManager.getInstance().getActiveStatusMessage();
            if (activeMessage == null && statusId != null) {
                activeMessage = StatusMessageManager.getInstance().createStatusMessage(statusId);
                if (activeMessage != null)
                    UserSettings.getInstance().saveStatusId(activeMessage.getStatusId());
            }

            if (statusId != null) {
                AppUtilities.setMixPanelProfile("Status Message", statusId);
            }

            // total_friends goes to the app-friends count and total_contacts to the phone-contacts
            // count; each is saved only when present.
            Integer totalContacts = map.getIntForKey("total_friends");
            if (totalContacts != null) {
                UserSettings.getInstance().saveContactsOnBeep(totalContacts);
                // Save friends on beep
                AppUtilities.setMixPanelProfile("Total friends", totalContacts);
            }

            totalContacts = map.getIntForKey("total_contacts");
            if (totalContacts != null) {
                UserSettings.getInstance().saveTotalContacts(totalContacts);
                // Save phone contacts
                AppUtilities.setMixPanelProfile("Total contacts", totalContacts);
            }


            MixPanelManager.getInstance().setSuperProperties();

            ArrayList photos = map.getArrayForKey("photos");
            processPhotos(UserSettings.getInstance().getHashedPhone(), photos);

            updateProfileView();
            uploadProfilePictures();

            updateProfileNotificationsView();
        }

    }

    /**
     * Only LIKE packets are handled in the PHOTOS class.
     */
    private void processPhotosPacket(WebSocketPacket packet) {
        if (packet != null) {
            switch (packet.getAction()) {
                case LIKE:
                    processPhotoLikePacket(packet);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Two kinds of packet arrive here. A push (no success value) records someone's like on a photo
     * and may notify the owner. A reply to the user's own like or unlike updates the user's
     * PhotoLike and the photo's liked flag.
     */
    private void processPhotoLikePacket(WebSocketPacket packet) {
        if (packet != null && packet.status() == WebSocketPacket.STATUS_OK) {
            PacketMap map = packet.bodyHashMap();
            String fileId = map.stringValueForKey("file_id");
            if (fileId != null) {
                Photo photo = PhotoManager.getInstance().findPhotoByFileId(fileId);
                Integer success = map.getIntForKey("success");

                // A push from the server has no success, or a null one (getIntForKey: -1 / null).
                if (success == null || success == -1) {
                    // A push without user_hashed_phone is ignored.
                    Long hashedPhone = map.getLongForKey("user_hashed_phone");
                    if (hashedPhone != null) {
                        String username = map.stringValueForKey("username");
                        String userImage = map.stringValueForKey("user_img");
                        Integer status = map.getIntForKey("status");
                        Long timestamp = map.getLongForKey("timestamp");

                        PhotoLike like = null;
                        // Computed once because it decides whether the like row is "mine" and
                        // whether the owner should be told.
                        boolean isMe = isMe(hashedPhone);
                        try {
                            like = PhotoManager.getInstance().getPhotoLike(hashedPhone, fileId);
                        } catch (Exception e) {
                            AppUtilities.logError(e);
                        }

                        if (like == null) {
                            like = new PhotoLike();
                            like.setTimestamp(timestamp);
                            like.setPhotoFileId(fileId);
                            like.setHashedPhone(hashedPhone);
                            like.setMine(isMe ? 1 : 0);
                            like.setOut(0);
                            PhotoManager.getInstance().savePhotoLike(like);
                        }

                        like.setUsername(username);
                        like.setUserImage(userImage);
                        like.setLiked(status);

                        // When the like came from the user, the photo is marked liked, but that
                        // change is only kept if the photo is saved elsewhere.
                        if (isMe && photo != null) {
                            photo.setLiked(1);
                        }

                        PhotoManager.getInstance().updatePhotoLike(like);

                        // Show message to app
                        if (!isMe && photo != null && isMe(photo.getHashedPhone())) {
                            // The owner is told only about likes (status 1) from someone else on
                            // the owner's own photo. A missing username is replaced by the stored
                            // contact's name, else by the wording "A friend".
                            if (status != null && status == 1) {
                                Events.InAppEvent event = new Events.InAppEvent(Events.InAppEventType.PHOTO_LIKE);
                                if (username == null) {
                                    UserContact contact = ContactManager.getInstance().findByHashedPhone(hashedPhone);
                                    if (contact != null) {
                                        username = contact.nameOrUsername();
                                    }
                                }

                                if (username != null) {
                                    event.put("title", "Notification");
                                    event.put("msg", username + " likes your photo");
                                } else {
                                    event.put("title", "Notification");
                                    event.put("msg", "A friend liked your photo");
                                }

                                event.put("image", photo.getImageFileId());

                                NotificationCenter.getInstance().postNotificationName(1020, event);

                                // A system notification is added when the app is in the background
                                // or the screen is off; the in-app event above is posted either
                                // way.
                                if (IsBackground() || isScreenOn == false) {
                                    showPushNotification(event.getStringValueForKey("msg"));
                                }
                            }

                            updateProfileNotificationsView();
                        }
                    }
                } else {
                    // Reply to the user's own like or unlike: the like row keyed by the user's
                    // hashed phone is updated, or created with the current time. The photo's liked
                    // flag becomes the server's "liked" value, or 0 when it is absent.
                    if (fileId != null) {
                        PhotoLike like = null;
                        try {
                            like = PhotoManager.getInstance().getPhotoLike(UserSettings.getInstance().getHashedPhone(), fileId);
                        } catch (Exception e) {
                            AppUtilities.logError(e);
                        }

                        if (like != null) {
                            like.setLiked(map.getIntForKey("liked"));
                            PhotoManager.getInstance().updatePhotoLike(like);
                        } else {
                            like = new PhotoLike();
                            like.setTimestamp(AppUtilities.currentTime());
                            like.setPhotoFileId(fileId);
                            like.setHashedPhone(UserSettings.getInstance().getHashedPhone());
                            like.setMine(1);
                            like.setLiked(map.getIntForKey("liked"));
                            like.setOut(0);
                            PhotoManager.getInstance().savePhotoLike(like);
                        }

                        if (photo != null) {
                            Integer liked = map.getIntForKey("liked");
                            photo.setLiked(liked == null ? 0 : liked);
                            PhotoManager.getInstance().updatePhoto(photo);

                            updateProfileNotificationsView();
                            updatePhotoView();
                        }
                    }
                }
            }
        }
    }

    /**
     * CHALLENGE starts sign-in, REGISTER and ACCESS_TOKEN go through the registration steps, LOGIN
     * ends sign-in, and RESET clears the app and starts again from registration.
     */
    private void processAuthPacket(WebSocketPacket packet) {
        if (packet != null) {
            switch (packet.getAction()) {
                case CHALLENGE:
                    processChallenge(packet);
                    break;

                case LOGIN:

                    processLoginPacket(packet);
                    break;

                case REGISTER:
                    processRegisterPacket(packet);
                    break;

                case ACCESS_TOKEN:
                    processAccessToken(packet);
                    break;
                // A server-side reset is tracked and sent to analytics first, because resetApp
                // clears the analytics state.
                case RESET:
                    MixPanelManager.track("Reset App", new JSONObject());
                    MixPanelManager.flush();
                    Log("BeepApplication", "Re registering because of app reset");
                    reRegister(false);
                    break;
                default: {

                }
            }
        }
    }

    /**
     * Counts failed access-token replies in a row; processAccessToken resets it to 0 after the
     * fifth.
     */
    public static int access_token_attempts = 0;

    /**
     * On success it saves the access token and request code and calls validateOrRegister, which
     * now sends the login hash. On failure it logs and retries through validateOrRegister until
     * the fifth failure in a row. Then it resets the counter and posts 1023 rather than retrying.
     * Example: failures 1 to 4 retry; failure 5 posts 1023.
     */
    private void processAccessToken(WebSocketPacket packet) {
        if (packet != null && packet.status() == WebSocketPacket.STATUS_OK) {
            String accessToken = packet.stringValueForKey("access_token");
            String requestCode = packet.stringValueForKey("request_code");

            if (!TextUtils.isEmpty(accessToken))
                UserSettings.getInstance().saveAccessToken(accessToken);
            if (!TextUtils.isEmpty(requestCode))
                UserSettings.getInstance().saveRegistrationRequestCode(requestCode);

            // With a token now saved, validateOrRegister moves on to validateAccessToken.
            validateOrRegister();

            try {
                MixPanelManager.track("Authenticated", new JSONObject());
            } catch (Exception e) {
                AppUtilities.logError(e);
            }
        } else {
            Log("BeepApplication", "Acess token error");

            try {
                AppUtilities.logError(new Exception("Not Authenticated"));
            } catch (Exception e) {
                AppUtilities.logError(e);
            }

            access_token_attempts++;
            if (access_token_attempts >= 5) {
                access_token_attempts = 0;
                NotificationCenter.getInstance().postNotificationName(1023);
            } else {
                validateOrRegister();
            }
        }
    }

    /**
     * Login success marks the socket ready, runs startApp and posts 1022. On failure, 400 and 426
     * re-register with an error dialog when no token is saved, or send the login hash again. 433
     * is only logged. Then, for any failure status, the attempt counter decides between one more
     * validateOrRegister and, once past MAX_ATTEMPTS with no token, a quiet re-register.
     */
    private void processLoginPacket(WebSocketPacket packet) {
        if (packet != null) {
            if (packet.status() == WebSocketPacket.STATUS_OK) {
                // startApp needs the socket marked ready first, because startApp sends many
                // requests at once.
                onReady();
                startApp();
                NotificationCenter.getInstance().postNotificationName(1022);
            } else {
                if (packet.status() == 400) {
                    try {
                        AppUtilities.logError(new Exception("Login Error"));
                    } catch (Exception e) {
                        AppUtilities.logError(e);
                    }

                    if (TextUtils.isEmpty(UserSettings.getInstance().getAccessToken())) {
                        Log("BeepApplication", "Re register because access token is null after login");
                        reRegister(true);
                    } else {
                        validateAccessToken();
                    }
                } else if (packet.status() == 433) {
                    try {
                        AppUtilities.logError(new Exception("Login Error"));
                    } catch (Exception e) {
                        AppUtilities.logError(e);
                    }
                } else if (packet.status() == 426) {
                    try {
                        AppUtilities.logError(new Exception("Login Error"));
                    } catch (Exception e) {
                        AppUtilities.logError(e);
                    }

                    MixPanelManager.flush();
                    if (TextUtils.isEmpty(UserSettings.getInstance().getAccessToken())) {
                        Log("BeepApplication", "Re registering because user not found after login");
                        reRegister(true);
                    } else {
                        validateAccessToken();
                    }
                }

                // Below the limit each failure adds an attempt and retries; above it, a
                // re-register only happens when no access token is saved, otherwise nothing more
                // is sent.
                if (WebSocketManager.getInstance().loginAttempts() > WebSocketManager.MAX_ATTEMPTS) {
                    if (TextUtils.isEmpty(UserSettings.getInstance().getAccessToken())) {
                        Log("BeepApplication", "Re registering because login error after max attempts");
                        reRegister(false);
                    }
                } else {
                    WebSocketManager.getInstance().inrementLoginAttempts();
                    validateOrRegister();
                }
            }
        }
    }


    /**
     * Marks the socket ready so WebSocketManager accepts normal requests after login.
     */
    private void onReady() {
        // Respond Ready
        WebSocketManager.getInstance().setIsReady(true);
    }


    /**
     * Returns true when the mobile or the Wi-Fi network is CONNECTED. Any exception during the
     * check also returns true, so a failed check is not reported as offline.
     */
    public static boolean isNetworkOnline() {
        boolean status = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED) {
                status = true;
            } else {
                netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED)
                    status = true;
            }
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
            status = true;
        }
        return status;
    }


    /**
     * Runs once per successful login, in this order: app folders, online and typing reset, ready
     * flag and online presence, contacts sync, profile push and fetch, data requests, resend of
     * unsent items, analytics identity, push token, and then the connected notification.
     */
    private void startApp() {
        // Initialize app folders
        AppUtilities.createAppDirs();

        // Register device for push notification
        registerDeviceForPush();

        // Reset all online status
        ContactManager.getInstance().resetOnlineFriends();

        // Reset all typing status
        ChatManager.getInstance().resetRoomTyping();

        // Mark the web socket ready and announce presence
        WebSocketManager.getInstance().setIsReady(true);
        WebSocketManager.getInstance().sendOnline();

        // Sync contacts
        WebSocketManager.getInstance().syncContacts();

        WebSocketManager.getInstance().updateUserProfile();

        WebSocketManager.getInstance().requestUserProfile();

        WebSocketManager.getInstance().setHasConnectedBefore(true);

        // The data requests need a phone number; without a formatted number only the contacts and
        // profile sync above run.
        if (UserSettings.getInstance().getFormattedTelNumber() != null) {
            WebSocketManager.getInstance().requestFriends();
            // Sync all chats
            WebSocketManager.getInstance().requestChatMessages();

            WebSocketManager.getInstance().requestHookupsToMe();
            WebSocketManager.getInstance().requestMutualFeelings();
            WebSocketManager.getInstance().requestHookupsSent();
            WebSocketManager.getInstance().requestHookupsThroughMe();
            WebSocketManager.getInstance().requestPhotoLikes();
            WebSocketManager.getInstance().requestIntroductions();
        }

        // Unsent items are resent after the sync requests, each through its own path.
        // Contributions wait for their question, see sendUnsentContributions.
        sendUnsentMessages();
        sendUnsentQuestions();
        sendUnsentContributions();

        MixPanelManager.identify(String.valueOf(UserSettings.getInstance().getHashedPhone()));
        MixPanelManager.setSuperProperties();
        MixPanelManager.flush();
        // Sends the GCM id saved in UserSettings, not the static regid.
        WebSocketManager.getInstance().sendPushToken(UserSettings.getInstance().getGcmId());

        //initialize push service
        MixPanelManager.initPushHandling("YOUR_GCM_SENDER_ID");
        onConnected();
    }

    /**
     * Sends each unsent question again; the reply comes to processAskedQuestion.
     */
    private void sendUnsentQuestions() {
        List<Question> questions = QuestionManger.getInstance().getUnsentQuestions();
        if (questions != null && questions.size() > 0) {
            for (int i = 0; i < questions.size(); i++) {
                Question question = questions.get(i);
                if (question != null) {
                    WebSocketManager.getInstance().askQuestion(question);
                }
            }
        }
    }

    /**
     * Sends the unsent contributions of one question. processAskedQuestion calls this once the
     * server has given the question an id.
     */
    private void sendUnsentContributions(String questionId) {
        List<Contribution> contributions = QuestionManger.getInstance().getUnsentContributions(questionId);
        if (contributions != null && contributions.size() > 0) {
            for (int i = 0; i < contributions.size(); i++) {
                Contribution contribution = contributions.get(i);
                if (contribution != null) {
                    WebSocketManager.getInstance().sendContribution(contribution);
                }
            }
        }
    }

    /**
     * Sends only contributions whose question has already been sent (sent == 1); the others wait
     * until processAskedQuestion handles them.
     */
    private void sendUnsentContributions() {
        List<Contribution> contributions = QuestionManger.getInstance().getUnsentContributions();
        if (contributions != null && contributions.size() > 0) {
            for (int i = 0; i < contributions.size(); i++) {
                Contribution contribution = contributions.get(i);
                if (contribution != null && contribution.getQuestion() != null && contribution.getQuestion().getSent() != null && contribution.getQuestion().getSent() == 1) {
                    WebSocketManager.getInstance().sendContribution(contribution);
                }
            }
        }
    }

    /**
     * Runs on Utilities.globalQueue. Text messages are sent again, photos are uploaded again from
     * the media file named by their content file id, and hookups are requested again by the
     * message ref. Other types are left unsent.
     */
    private void sendUnsentMessages() {
        Utilities.globalQueue.postRunnable(new Runnable() {
            @Override
            public void run() {
                List<ChatMessage> unsentMessages = ChatManager.getInstance().getUnsentMessages();
                Log("BeepApplication", "Unsent messages: " + unsentMessages.size());
                if (unsentMessages != null && unsentMessages.size() > 0) {
                    for (int i = 0; i < unsentMessages.size(); i++) {
                        ChatMessage message = unsentMessages.get(i);
                        if (message != null) {
                            if (message.isText()) {
                                WebSocketManager.getInstance().sendMessage(message, true);
                            } else if (message.isPhoto()) {
                                uploadChatPhoto(message.getRoomId(), message.getMessageRef(), AppUtilities.getMediaFilePath(message.getContentFileId()), "jpg");
                            } else if (message.isHookup()) {
                                Hookup hookup = message.getHookup();
                                WebSocketManager.getInstance().requestHookupFromContact(hookup.getToHashedPhone(), message.getMessageRef(), false);
                            }
                        }
                    }
                }
            }
        });
    }


    private void registerDeviceForPush() {
    }


    /**
     * Clears all local data and goes back to the first screen; fromError also shows the login
     * error dialog first.
     */
    public static void reRegister(boolean fromError) {
        Log("BeepApplication", "Re registering");

        if (fromError)
            AppUtilities.showDialog(applicationContext.getString(R.string.login_error), applicationContext.getString(R.string.login_error_message));

        MixPanelManager.flush();
        resetApp();
    }

    /**
     * Order matters: the socket closes before settings and database are cleared, so no packet
     * handler writes into the cleared stores, and 1004 is posted last to show the first screen.
     */
    private static void resetApp() {
        WebSocketManager.getInstance().close();
        UserSettings.getInstance().clear();
        DatabaseManager.getInstance().clear();
        // Resetting Analytics events
        AppUtilities.reset();
        // Show first screen
        NotificationCenter.getInstance().postNotificationName(1004);
    }

    /**
     * A reply with a user_id stores the registration codes and messages. It sets the username from
     * the saved name for an active account that has none, saves the formatted phone and user id,
     * and posts 1002 so the registration screen continues. A reply without user_id changes
     * nothing.
     */
    private void processRegisterPacket(WebSocketPacket packet) {
        if (packet != null && packet.status() == WebSocketPacket.STATUS_OK) {
            String authCode = packet.stringValueForKey("code");
            String message = packet.stringValueForKey("msg");
            String shortCode = packet.stringValueForKey("short_code");
            String alMessage = packet.stringValueForKey("alt_msg");// Alternate message
            String requestCode = packet.stringValueForKey("request_code");
            String formattedPhone = packet.stringValueForKey("phone");
            String status = packet.stringValueForKey("status");
            String userId = packet.stringValueForKey("user_id");

            if (!TextUtils.isEmpty(userId)) {// User successfully registered

                try {
                    JSONObject log = new JSONObject();
                    log.put("Short Code", shortCode);
                    log.put("Registration Message", message);
                    log.put("Auth Code", authCode);
                    log.put("Request Code", requestCode);
                    log.put("Phone", UserSettings.getInstance().getFormattedTelNumber());
                    MixPanelManager.track("Registration", log);
                } catch (JSONException e) {
                    AppUtilities.logError(e);
                }

                MixPanelManager.flush();

                // Save registration settings here
                UserSettings.getInstance().saveRegistrationAlMessage(alMessage);
                UserSettings.getInstance().saveRegistrationShortCode(shortCode);
                UserSettings.getInstance().saveRegistrationCode(authCode);
                if (!TextUtils.isEmpty(requestCode))
                    UserSettings.getInstance().saveRegistrationRequestCode(requestCode);
                UserSettings.getInstance().saveRegistrationMessage(message);
                UserSettings.getInstance().saveRegistrationStatus(status);

                // Only an "active" account gets its username filled from the saved name, and only
                // when no username is saved yet.
                if (status != null && status.equalsIgnoreCase("active")) {
                    if (TextUtils.isEmpty(UserSettings.getInstance().getUserName()) && !TextUtils.isEmpty(UserSettings.getInstance().getName())) {
                        UserSettings.getInstance().saveUsername(UserSettings.getInstance().getName());
                    }
                }

                UserSettings.getInstance().saveFormattedTelNumber(formattedPhone);
                UserSettings.getInstance().saveUserId(userId);

                // Posted after all registration values are saved, so the screen handling 1002 can
                // read them.
                showRegistrationSMS();
            }
        }
    }

    private void showRegistrationSMS() {
        Events.AppEvent event = new Events.AppEvent(Events.AppEventType.AFTER_REGISTRATION);
        NotificationCenter.getInstance().postNotificationName(1002, event);
    }

    /**
     * Sends the saved registration code and formatted phone number to the server over HTTP.
     */
    public void activateUser() {
        String authCode = UserSettings.getInstance().getRegistrationCode();
        String phoneNumber = UserSettings.getInstance().getFormattedTelNumber();
        HTTPManager.activateUser(authCode, phoneNumber);
    }


    /**
     * Saves the server's challenge value and session id, then continues sign-in with
     * validateOrRegister. A reply without a "value" stops here.
     */
    private void processChallenge(WebSocketPacket packet) {
        if (packet.status() == WebSocketPacket.STATUS_OK && packet.bodyHashMap() != null) {
            String code = packet.stringValueForKey("value");
            String sessionId = packet.stringValueForKey("session_id");
            if (code != null) {
                WebSocketManager.getInstance().setLastChallenge(code);
                if (sessionId != null) {
                    WebSocketManager.getInstance().setSessionId(sessionId);
                }
                validateOrRegister();
            }
        }
    }

    /**
     * Picks the next sign-in step from what is saved. With an access token it sends the login
     * hash. With no token but with both the registration code and the request code, it asks for an
     * access token. With neither, it starts a new registration.
     */
    public static void validateOrRegister() {
        String accessToken = UserSettings.getInstance().getAccessToken();

        // Check if access token is empty or not
        if (TextUtils.isEmpty(accessToken)) {
            // Send Register Request
            String packetId;
            String requestCode = UserSettings.getInstance().getRegistrationRequestCode();
            String authCode = UserSettings.getInstance().getRegistrationCode();

            WebSocketPacket packet;
            if (!TextUtils.isEmpty(authCode) && !TextUtils.isEmpty(requestCode)) {// Get access token
                packetId = "get_access_token";
                packet = new WebSocketPacket(WebSocketManager.ActionClass.AUTH, WebSocketManager.Action.ACCESS_TOKEN, packetId);
                packet.addValue("code", authCode);
                packet.addValue("request_code", requestCode);
            } else {
                packetId = "register_user";
                packet = new WebSocketPacket(WebSocketManager.ActionClass.AUTH, WebSocketManager.Action.REGISTER, packetId);
            }
            WebSocketManager.getInstance().sendPacket(packet);
        } else {
            // Validate Access Token
            validateAccessToken();
        }
    }

    /**
     * Signs in with an MD5 of "token.challenge.secret". Example: token "t", challenge "c" and
     * secret "s" give md5("t.c.s"). A challenge must have been saved by processChallenge first;
     * the server's answer comes back as a LOGIN packet.
     */
    private static void validateAccessToken() {
        // Validate Access Token
        String last_challenge = WebSocketManager.getInstance().getLastChallenge();
        String access_token = UserSettings.getInstance().getAccessToken();
        String secret = Config.getAppSecret();

        Log("BeepApplication", "Challenge: " + WebSocketManager.getInstance().getLastChallenge());

        String raw = access_token + "." + last_challenge + "." + secret;

        String md5 = AppUtilities.md5(raw);

        Log("BeepApplication", "Hash: " + md5);

        WebSocketPacket packet = new WebSocketPacket(WebSocketManager.ActionClass.AUTH, WebSocketManager.Action.LOGIN, "validate_access_token");
        packet.addValue("hash", md5);
        WebSocketManager.getInstance().sendPacket(packet);
    }

    private void processStatusPacket(WebSocketPacket packet) {

    }

    /**
     * GET is a list of questions, ASK is the reply to the user's own question, CONTRIBUTE is the
     * reply to the user's contribution, and CONTRIBUTIONS and CONTRIBUTION_ALERT are lists of
     * contributions; only the alert version notifies the user.
     */
    private void processQuestionPacket(WebSocketPacket packet) {
        if (packet != null) {
            switch (packet.getAction()) {

                case GET:
                    processQuestions(packet);
                    break;
                case ASK:
                    processAskedQuestion(packet);
                    break;
                case CONTRIBUTE:
                    processSentContribution(packet);
                    break;
                case CONTRIBUTIONS:
                    processContributions(packet);
                    break;
                case CONTRIBUTION_ALERT:
                    processContributionsAlert(packet);
                    break;
                default:

                    break;
            }
        }
    }

    /**
     * Stores fetched contributions without notifying the user.
     */
    private void processContributions(WebSocketPacket packet) {
        if (packet != null && packet.status() == WebSocketPacket.STATUS_OK) {
            ArrayList contributions = packet.bodyArray();

            processContributions(contributions, false);
        }
    }

    /**
     * Stores contributions pushed as alerts, and notifies the user about each one.
     */
    private void processContributionsAlert(WebSocketPacket packet) {
        if (packet != null && packet.status() == WebSocketPacket.STATUS_OK) {
            ArrayList contributions = packet.bodyArray();
            processContributions(contributions, true);
        }
    }

    /**
     * Creates or updates each contribution by id for a question that is already stored;
     * contributions to unknown questions are skipped. A contribution not stored yet marks its
     * question unread. The question's answer count is taken from the local store, and the
     * question's chat refreshes. An exception for one entry is logged and the loop continues.
     */
    private void processContributions(ArrayList contributions, boolean is_alert) {
        if (contributions != null && contributions.size() != 0) {
            Log("BeepApplication", "Saving contributions: " + contributions.size());

            for (int i = 0; i < contributions.size(); i++) {
                try {
                    HashMap q = (HashMap) contributions.get(i);
                    if (q != null) {
                        PacketMap packetMap = new PacketMap(q);
                        String questionId = packetMap.stringValueForKey("question_id");
                        if (questionId != null) {
                            Question question = QuestionManger.getInstance().findByQuestionId(questionId);
                            if (question != null) {
                                String contributionId = packetMap.stringValueForKey("id");
                                Contribution contribution = QuestionManger.getInstance().findContributionById(contributionId);
                                boolean newContribution = false;
                                // Only a contribution not stored yet marks the question unread;
                                // updates to stored ones leave the unread state as it is.
                                if (contribution == null) {
                                    contribution = new Contribution();
                                    newContribution = true;
                                    contribution.setContributionId(contributionId);
                                    question.setUnread(1);
                                    QuestionManger.getInstance().updateQuestion(question);
                                }
                                contribution.setSent(1);
                                contribution.setQuestionModelId(question.getId());
                                contribution.setQuestionId(questionId);

                                Long hashedPhone = packetMap.getLongForKey("user_hashed_phone");
                                if (hashedPhone != null) {
                                    contribution.setHashedPhone(hashedPhone);
                                    contribution.setMine(isMe(hashedPhone) ? 1 : 0);
                                }

                                String content = packetMap.stringValueForKey("content");

                                if (content != null)
                                    contribution.setContent(content);

                                String contentType = packetMap.stringValueForKey("content_type");
                                if (contentType != null)
                                    contribution.setContentType(contentType);

                                String fileId = packetMap.stringValueForKey("file_id");
                                if (fileId != null)
                                    contribution.setFileId(fileId);

                                Long timestamp = packetMap.getLongForKey("timestamp");
                                if (timestamp != null)
                                    contribution.setTimestamp(AppUtilities.serverTimestampToMill(timestamp));

                                String username = packetMap.stringValueForKey("username");
                                if (username != null)
                                    contribution.setUsername(username);

                                String userImage = packetMap.stringValueForKey("img");
                                if (userImage != null)
                                    contribution.setUserImageFileId(userImage);

                                packetMap.getIntForKey("flagged");

                                // The count comes from the local store and is read before the save
                                // or update below.
                                question.setTotalAnswers(QuestionManger.getInstance().getTotalAnswers(question.getQuestionId()));
                                QuestionManger.getInstance().updateQuestion(question);

                                if (newContribution) {
                                    QuestionManger.getInstance().saveContribution(contribution);
                                } else {
                                    QuestionManger.getInstance().updateContribution(contribution);
                                }

                                // Notify user
                                if (is_alert) {
                                    // An alert posts an in-app event. It uses the contributor's
                                    // stored profile image when the contact is known, else the
                                    // "img" from the packet.
                                    Events.InAppEvent event = new Events.InAppEvent(Events.InAppEventType.CONTRIBUTION_ALERT);
                                    event.put("title", "Contribution");
                                    event.put("room", question.getQuestionId());
                                    event.put("msg", contribution.getContent());
                                    event.put("image", userImage);

                                    UserContact contact = ContactManager.getInstance().findByHashedPhone(contribution.getHashedPhone());
                                    if (contact != null) {
                                        event.put("image", contact.getProfileImageFile());
                                    }

                                    // The system notification carries the question id and type "q"
                                    // so tapping it can open that question.
                                    if (IsBackground() || isScreenOn == false) {
                                        Bundle extras = new Bundle();
                                        extras.putString("q", question.getQuestionId());
                                        extras.putString("t", "q");
                                        showPushNotification("Questions", (username != null ? (username + " contributed: ") : "Somebody contributed: ") + event.getStringValueForKey("msg"), "contribution", extras);
                                    }

                                    NotificationCenter.getInstance().postNotificationName(1020, event);
                                }

                                updateQuestionsChats(question.getQuestionId(), is_alert);
                            }
                        }
                    }
                } catch (Exception e) {
                    AppUtilities.logError(e);
                }
            }
        }
    }

    /**
     * Matches a sent contribution by its client ref, then stores the server's contribution id and
     * question id and marks it sent. If the question is stored, its answer count is recounted and
     * its views refresh.
     */
    private void processSentContribution(WebSocketPacket packet) {
        if (packet != null && packet.status() == WebSocketPacket.STATUS_OK) {
            PacketMap map = packet.bodyHashMap();
            if (map != null) {
                String questionId = map.stringValueForKey("q_id");
                String contributionId = map.stringValueForKey("c_id");
                String ref = map.stringValueForKey("c_ref");

                Contribution contribution = QuestionManger.getInstance().findContributionByRef(ref);
                Question question = QuestionManger.getInstance().findByQuestionId(questionId);

                if (contribution != null) {
                    contribution.setSent(1);
                    contribution.setMine(isMe(contribution.getHashedPhone()) ? 1 : 0);
                    contribution.setQuestionId(questionId);
                    contribution.setContributionId(contributionId);

                    QuestionManger.getInstance().updateContribution(contribution);

                    if (question != null) {
                        question.setTotalAnswers(QuestionManger.getInstance().getTotalAnswers(question.getQuestionId()));
                        QuestionManger.getInstance().updateQuestion(question);
                        updateQuestionsView(question.getId());
                        updateQuestionsChats(question.getQuestionId(), false);
                    }
                }


            }
        }
    }

    /**
     * Creates or updates each question by question_id, copying only the fields present; a new
     * question starts unread. When the server's answer count is higher than the stored one, the
     * question is marked unread again. Questions flagged "alert" notify the user while the app is
     * in the background or the screen is off.
     */
    private void processQuestions(WebSocketPacket packet) {
        if (packet != null && packet.status() == WebSocketPacket.STATUS_OK) {
            if (packet.bodyArray() != null) {
                ArrayList array = packet.bodyArray();
                for (int i = 0; i < array.size(); i++) {
                    HashMap q = (HashMap) array.get(i);
                    PacketMap packetMap = new PacketMap(q);

                    String questionId = packetMap.stringValueForKey("question_id");
                    String content = packetMap.stringValueForKey("content");
                    String questionType = packetMap.stringValueForKey("question_type");
                    Long hashedPhone = packetMap.getLongForKey("user_hashed_phone");
                    Long timestamp = packetMap.getLongForKey("timestamp");
                    Long total_likes = packetMap.getLongForKey("total_likes");
                    Long total_views = packetMap.getLongForKey("total_views");
                    Long total_answers = packetMap.getLongForKey("total_answers");
                    String userImage = packetMap.stringValueForKey("img");
                    String username = packetMap.stringValueForKey("username");
                    Boolean isAlert = packetMap.getBoolForKey("alert");

                    if (questionId != null) {
                        Question question = QuestionManger.getInstance().findByQuestionId(questionId);
                        boolean newQuestion = false;
                        if (question == null) {
                            question = new Question();
                            question.setQuestionId(questionId);
                            question.setUnread(1);
                            newQuestion = true;
                        }

                        if (content != null) {
                            question.setContent(content);
                        }

                        if (timestamp != null) {
                            question.setTimestamp(AppUtilities.serverTimestampToMill(timestamp));
                        }

                        if (questionType != null) {
                            question.setContentType(questionType);
                        }

                        if (total_likes != null) {
                            question.setTotalLikes(total_likes);
                        }

                        // Example: stored 3 answers and server reports 5, so the question becomes
                        // unread; a missing count leaves the stored one, or sets 0 when none is
                        // stored.
                        if (total_answers != null) {
                            if (question.getTotalAnswers() != null && question.getTotalAnswers() < total_answers) {
                                question.setUnread(1);
                            }
                            question.setTotalAnswers(total_answers);
                        } else {
                            if (question.getTotalAnswers() == null)
                                question.setTotalAnswers(0L);
                        }

                        if (total_views != null) {
                            question.setTotalViews(total_views);
                        } else {
                            if (question.getTotalViews() == null)
                                question.setTotalViews(0L);
                        }

                        if (hashedPhone != null) {
                            question.setHashedPhone(hashedPhone);
                        }

                        if (userImage != null) {
                            question.setUserImageFile(userImage);
                        }

                        if (username != null) {
                            question.setUsername(username);
                        }

                        // sent is always 1 for questions from the server; mine is 1 only when the
                        // asker's hashed phone is the user's.
                        question.setSent(1);
                        question.setMine(isMe(hashedPhone) ? 1 : 0);

                        if (newQuestion) {
                            QuestionManger.getInstance().saveQuestion(question);
                        } else {
                            QuestionManger.getInstance().updateQuestion(question);
                        }

                        // The notification prefers the asker's stored contact name and otherwise
                        // uses the username from the packet.
                        if (isAlert != null && isAlert) {// This is a new question
                            if (IsBackground() || isScreenOn == false) {
                                UserContact contact = ContactManager.getInstance().findByHashedPhone(hashedPhone);
                                if (contact != null && contact.nameOrUsername() != null) {
                                    username = contact.nameOrUsername();
                                }
                                Bundle extras = new Bundle();
                                extras.putString("q", questionId);
                                extras.putString("t", "q");
                                showPushNotification(username + " asked a question: " + question.getContent(), extras);
                            }
                        }

                    }
                }

                // The list reloads once after the whole batch rather than once per question.
                shouldReloadQuestions = true;
                updateQuestionsView();
            } else {
                packet.bodyHashMap();
            }
        }
    }

    /**
     * Matches the user's question by its client ref and stores the server id. It marks the
     * question sent, mine, favorited and unread, then sends the contributions that were waiting
     * for this id.
     */
    private void processAskedQuestion(WebSocketPacket packet) {
        if (packet != null && packet.status() == WebSocketPacket.STATUS_OK) {
            PacketMap map = packet.bodyHashMap();
            if (map != null) {

                String ref = map.stringValueForKey("q_ref");
                String questionId = map.stringValueForKey("q_id");
                if (ref != null && questionId != null) {
                    Question question = QuestionManger.getInstance().findByRef(ref);
                    if (question != null) {
                        question.setQuestionId(questionId);
                        question.setSent(1);
                        question.setMine(1);
                        question.setFavorited(1);
                        question.setUnread(1);
                        QuestionManger.getInstance().updateQuestion(question);
                        updateQuestionsView(question.getId());
                        // Contributions written before the question had an id are sent now, under
                        // the new id.
                        sendUnsentContributions(questionId);
                    }
                }
            }
        }
    }

    /**
     * Returns a path in the media folder named by a unique id plus ".jpg"; no file is created
     * here.
     */
    public static String createTempFile() {
        String fileName = AppUtilities.getUniqueId() + ".jpg";
        return APP_MEDIA_DIR_FULL + File.separator + fileName;
    }

    /**
     * Decodes the file and rotates it by the angle from its EXIF orientation (90, 180 or 270; else
     * 0). An IOException or an OutOfMemoryError returns null instead of throwing.
     */
    public static Bitmap decodeAndRotate(File f) {
        Bitmap bitmap = null;
        try {
            int orientation = new ExifInterface(f.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            int angle = 0;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                angle = 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                angle = 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                angle = 270;
            }

            Matrix mat = new Matrix();
            mat.postRotate(angle);

            Bitmap bmp = BitmapFactory.decodeStream(new FileInputStream(f), null, null);
            // createBitmap with the rotation matrix returns a new bitmap with width and height
            // swapped for 90 and 270. The filter flag smooths the result.
            bitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mat, true);
        } catch (IOException e) {
            Log.w("TAG", "-- Error in setting image");
        } catch (OutOfMemoryError e) {
            Log.w("TAG", "-- OOM Error in setting image");
        }
        return bitmap;
    }

    /**
     * Returns 0, 90, 180 or 270 from the EXIF orientation; unreadable files and other orientations
     * give 0.
     */
    public static int getRotation(String path) {
        int rotate = 0;
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                default:
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log("BeepApplication", "Image rotation for file : " + path + " >> " + rotate);
        return rotate;
    }

    /**
     * Decodes the content URI at half size in each dimension and rotates it when rotate is above
     * 0, then frees the unrotated bitmap.
     */
    public static Bitmap decodeUri(Uri selectedImage, int size, int rotate) throws FileNotFoundException {
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        // inSampleSize 2 halves width and height, so a 4000x3000 image decodes as 2000x1500, a
        // quarter of the pixels.
        o2.inSampleSize = 2;
        o2.inInputShareable = true;
        o2.inPreferQualityOverSpeed = true;
        Bitmap b = BitmapFactory.decodeStream(applicationContext.getContentResolver().openInputStream(selectedImage),
                null, o2);

        Bitmap bitmap;
        // Rotation makes a second bitmap, so the first is recycled; with rotate 0 the decoded
        // bitmap is returned as it is.
        if (rotate > 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotate);
            bitmap = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
            b.recycle();
        } else {
            bitmap = b;
        }
        return bitmap;
    }

    /**
     * Same half-size decode as the version above, without rotation.
     */
    public static Bitmap decodeUri(Uri selectedImage, int size) throws FileNotFoundException {
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = 2;
        o2.inInputShareable = true;
        o2.inPreferQualityOverSpeed = true;
        return BitmapFactory.decodeStream(applicationContext.getContentResolver().openInputStream(selectedImage),
                null, o2);
    }


    /**
     * Posts 1022, the same id that a successful login posts.
     */
    public void onConnected() {
        NotificationCenter.getInstance().postNotificationName(1022);
    }

    /**
     * Marks the socket not ready and clears every online and typing state, because presence cannot
     * be trusted while offline. It refreshes contacts and posts 1021. It reconnects right away
     * only when the app is in the foreground.
     */
    public void onConnectionClosed(Exception clientError) {
        WebSocketManager.getInstance().setIsReady(false);

        // Reset all online status
        ContactManager.getInstance().resetOnlineFriends();
        ChatManager.getInstance().resetRoomTyping();

        updateContactsView();

        NotificationCenter.getInstance().postNotificationName(1021);
        // In the background the socket stays closed until something calls start again.
        if (!IsBackground()) {
            WebSocketManager.getInstance().start();
        }
    }


    /**
     * 1001 hands the packet to onPacketReceived on Utilities.globalQueue and logs any exception,
     * so one bad packet does not stop later ones. 1024 passes the closing exception on when there
     * is one. It returns true only for the ids handled here.
     */
    @Override
    public boolean didReceivedNotification(int id, Object... args) {
        boolean handled = false;
        Log("BeepApplication", "Received Notification : " + id);
        switch (id) {
            case 1003: {
                Utilities.RunOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
                handled = true;
                break;
            }


            case 1001: {
                final WebSocketPacket packet = (WebSocketPacket) args[0];
                // The packet is processed off the posting thread, in the order the queue runs the
                // posted runnables.
                Utilities.globalQueue.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            onPacketReceived(packet);
                        } catch (Exception e) {
                            AppUtilities.logError(e);
                        }
                    }
                });
                handled = true;
                break;
            }

            // A first argument that is not an Exception, or no argument at all, counts as a close
            // without error.
            case 1024: {
                Exception clientError = null;
                if (args != null && args.length > 0 && args[0] instanceof Exception) {
                    clientError = (Exception) args[0];
                    this.onConnectionClosed(clientError);
                } else {
                    this.onConnectionClosed(null);
                }
                handled = true;
                break;
            }
        }
        return handled;
    }

    public Country getCurrentCountry() {
        return currentCountry;
    }

    public void setCurrentCountry(Country currentCountry) {
        this.currentCountry = currentCountry;
    }

    /**
     * Uploads over HTTP. When the reply has an "id", that id becomes the profile picture, the
     * profile refreshes and a notice shows. The local file is then copied to the media file named
     * by the id and deleted. A reply without "id" is caught as a JSON error and only logged.
     */
    public static void uploadProfilePicture(final String uri, final String ext) {
        HTTPManager.uploadProfilePicture(uri, ext, new AsyncHttpClient.JSONObjectCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse asyncHttpResponse, JSONObject jsonObject) {
                if (e != null) {
                    Log("BeepApplication", "Error occurred while uploading");
                    if (!TextUtils.isEmpty(e.getLocalizedMessage()))
                        Log("BeepApplication", e.getLocalizedMessage());
                }
                if (jsonObject != null) {
                    Log("BeepApplication", "Result from profile upload: " + jsonObject.toString());
                }
                if (jsonObject != null) {
                    try {
                        String mediaId = jsonObject.getString("id");
                        if (!TextUtils.isEmpty(mediaId)) {
                            // Save and show profile picture
                            UserSettings.getInstance().saveProfilePicture(mediaId);
                            File srcFile = new File(uri);

                            updateProfileView();
                            showNotification("Profile picture updated!");

                            try {
                                // The source file is deleted only after the copy succeeds; if the
                                // copy fails, the temporary file stays.
                                AppUtilities.copy(srcFile, AppUtilities.getMediaFile(mediaId));
                                srcFile.delete();
                            } catch (IOException e1) {
                            }
                        }
                    } catch (Exception e1) {
                        Log("BeepApplication", "Json error in uploading file");
                        e1.printStackTrace();
                    }
                }
            }
        });
    }


    /**
     * Adds the room id ("u") and type "c" so tapping the notification opens the chat; a null room
     * id sends no extras.
     */
    public static void showChatPushNotification(String message, Long roomId) {
        if (roomId != null) {
            Bundle extras = new Bundle();
            extras.putLong("u", roomId);
            extras.putString("t", "c");
            showPushNotification(message, extras);
        } else {
            showPushNotification(message, null);
        }

    }

    public static void showPushNotification(String message) {
        showPushNotification(message, null);
    }

    /**
     * Uses "Beep" as the title and no content info.
     */
    public static void showPushNotification(String message, Bundle extras) {
        showPushNotification("Beep", message, null, extras);
    }

    /**
     * Shows a notification that opens MainActivity with the given extras. Each call raises
     * NOTIFICATION_COUNTS and shows "+N more" once the count is above 1. It posts under a new
     * NOTIFICATION_ID, so earlier notifications stay visible.
     */
    public static void showPushNotification(String title, String message, String contentInfo, Bundle extras) {
        Log("BeepApplication", "Showing push notification: " + message);
        Log("BeepApplication", "Showing push with bundle: " + extras);
        NotificationManager mNotificationManager = (NotificationManager) applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
        String totalString = "";
        // Example: the third notification since start gives total 3, subtext "+3 more" and badge
        // number 3.
        NOTIFICATION_COUNTS++;
        Integer total = NOTIFICATION_COUNTS;
        if (total > 1) {
            totalString = "+" + total + " more";
        }

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(applicationContext)
                        .setSmallIcon(R.drawable.launcher)
                        .setContentTitle(title)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(message)
                                .bigText(message))
                        .setTicker(message)
                        .setContentText(message)
                        .setSubText(totalString)
                        .setNumber(total)
                        .setTicker(message);

        // CLEAR_TOP with SINGLE_TOP brings back an existing MainActivity, which receives the
        // extras in onNewIntent rather than as a new instance.
        Intent intent = new Intent(applicationContext, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (extras != null)
            intent.putExtras(extras);

        // Every call uses request code 0, so all notifications share one PendingIntent.
        // FLAG_UPDATE_CURRENT replaces its extras each time, and tapping an older notification
        // opens with the newest extras.
        PendingIntent contentIntent = PendingIntent.getActivity(applicationContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // When contentInfo is given, it replaces the "+N more" subtext.
        if (contentInfo != null) {
            mBuilder.setSubText(contentInfo);
        }
        mBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
        mBuilder.setContentIntent(contentIntent);
        mBuilder.setAutoCancel(true);
        mBuilder.setSmallIcon(R.drawable.launcher);

        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

        NOTIFICATION_ID++;
    }

    /**
     * In the foreground the message shows as an in-app banner (id 1020); otherwise it shows as a
     * system notification.
     */
    private static void showNotification(String msg) {
        if (Foreground.get().isForeground()) {
            Events.InAppEvent event = new Events.InAppEvent(Events.InAppEventType.APP_NOTICE);
            event.put("msg", msg);
            event.put("title", "Notification");
            NotificationCenter.getInstance().postNotificationName(1020, event);

            Log("BeepApplication", "App is background");
        } else {
            Log("BeepApplication", "App is background");
            showPushNotification(msg);
        }
    }


    /**
     * File.delete only removes an empty directory, so the folders are rebuilt only when the app
     * folder was empty or already gone.
     */
    public static void reCreateDirs() {
        File dir;
        try {
            dir = new File(Environment.getExternalStorageDirectory() + File.separator + APP_DIR);
            if (dir.delete()) {
                createDir();
            }
        } catch (Exception ex) {
            AppUtilities.logError(ex);
        }
    }

    /**
     * Uploads an app photo. When the reply has an "id", it finds the local Photo by its temporary
     * path, stores the server id and marks it sent, then refreshes the profile and shows a notice.
     * A null reply makes getString throw; the exception is caught and logged.
     */
    public static void uploadPhoto(final String filePath, final String ext) {
        if (filePath != null) {
            HTTPManager.uploadPhoto(filePath, ext, new AsyncHttpClient.JSONObjectCallback() {
                @Override
                public void onCompleted(Exception e, AsyncHttpResponse asyncHttpResponse, JSONObject jsonObject) {
                    if (e != null) {
                        Log("BeepApplication", "Error occurred while uploading");
                        Log("BeepApplication", e.getLocalizedMessage());
                    }

                    if (jsonObject != null) {
                        Log("BeepApplication", "Result from profile upload: " + jsonObject.toString());
                    }

                    try {
                        String mediaId = jsonObject.getString("id");
                        if (!TextUtils.isEmpty(mediaId)) {
                            // The temporary path is the link between the upload and its local row;
                            // if no row has this path, nothing is updated.
                            Photo photo = PhotoManager.getInstance().findPhotoByTempFile(filePath);
                            if (photo != null) {
                                photo.setImageFileId(mediaId);
                                photo.setSent(1);
                                PhotoManager.getInstance().updatePhoto(photo);

                                updateProfileView();
                                showNotification("Photo uploaded successfully.");
                            } else {
                                Log("BeepApplication", "Uploaded photo not found with temp path: " + filePath);
                            }
                        }

                    } catch (Exception e1) {
                        Log("BeepApplication", "Json error in uploading file");
                        e1.printStackTrace();
                    }
                }
            });
        }
    }


    /**
     * Uploads a chat photo for a message found by its client ref. On a reply with a file "id", it
     * stores the server file id and message id and marks the message sent. It copies the temporary
     * file to the media path named by the file id and posts 1010 with scroll=true for the room.
     */
    public static void uploadChatPhoto(final String roomId, final String messageRef, final String tempFile, String ext) {
        HTTPManager.uploadChatPhoto(tempFile, ext, roomId, messageRef, new AsyncHttpClient.JSONObjectCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse asyncHttpResponse, JSONObject jsonObject) {
                if (e != null) {
                    Log("BeepApplication", "Error occurred while uploading");
                    if (e.getLocalizedMessage() != null)
                        Log("BeepApplication", e.getLocalizedMessage());
                }

                if (jsonObject != null) {
                    Log("BeepApplication", "Result from profile upload: " + jsonObject.toString());

                    try {
                        String fileId = jsonObject.getString("id");
                        String messageId = jsonObject.getString("msg_id");
                        if (!TextUtils.isEmpty(fileId)) {
                            // Save file id and return
                            ChatMessage message = ChatManager.getInstance().getMessageByRef(messageRef);

                            // If the message was deleted meanwhile, nothing is updated or copied.
                            if (message != null) {
                                message.setSent(1);
                                message.setMessageId(messageId);
                                message.setContentFileId(fileId);
                                ChatManager.getInstance().updateMessage(message);

                                try {
                                    File source = new File(tempFile);
                                    File destination = new File(AppUtilities.getMediaFilePath(fileId));

                                    FileInputStream inStream = null;
                                    FileOutputStream outStream = null;

                                    inStream = new FileInputStream(source);
                                    outStream = new FileOutputStream(destination);

                                    FileChannel inChannel = inStream.getChannel();
                                    FileChannel outChannel = outStream.getChannel();
                                    // transferTo copies the whole file from position 0 in one
                                    // call, channel to channel; any failure is logged and the
                                    // message stays marked sent.
                                    inChannel.transferTo(0, inChannel.size(), outChannel);

                                    inStream.close();
                                    outStream.close();
                                } catch (Exception ex) {
                                    AppUtilities.logError(ex);
                                }


                                // The room refreshes and scrolls after the copy, so the chat can
                                // load the image from its final path.
                                Events.AppEvent event = new Events.AppEvent(Events.AppEventType.DATA);
                                event.put("room_id", roomId);
                                event.put("scroll", true);
                                NotificationCenter.getInstance().postNotificationName(1010, event);
                            }

                        }

                    } catch (Exception e1) {
                        Log("BeepApplication", "Json error in uploading file");
                        e1.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Returns the flag kept by the Foreground listener callbacks, and logs the state each time it
     * is read.
     */
    public static boolean IsBackground() {
        Log("BeepApplication", "App is in " + (isBackground ? "background" : "foreground"));
        return isBackground;
    }

    /**
     * False until the first onBecameBackground, so code that runs before any callback treats the
     * app as in the foreground.
     */
    static boolean isBackground;

    /**
     * Foreground calls these when the app becomes visible or hidden; isBackground is the only
     * state they change.
     */
    @Override
    public void onBecameForeground() {
        isBackground = false;
        Log("BeepApplication", "App is in " + (isBackground ? "background" : "foreground"));
    }

    @Override
    public void onBecameBackground() {
        isBackground = true;
        Log("BeepApplication", "App is in " + (isBackground ? "background" : "foreground"));
    }

    /**
     * Writes at info level under the tag with "(production)" appended, for example
     * "BeepApplication(production)". A null or empty tag or message is skipped, and any exception
     * from logging is swallowed.
     */
    public static void Log(String TAG, String message) {
        if (TAG != null && message != null && TAG.length() != 0 && message.length() != 0) {
            String productionTag = TAG + "(production)";
            try {
                Log.i(productionTag, message);
            } catch (Exception e) {

            }
        }
    }

    /**
     * Counts the possible friends of friends on Utilities.stageQueue and sends totals of zero or
     * more to analytics; any exception is ignored.
     */
    public static void updateUserTotalFriendsOfFriends() {
        Utilities.stageQueue.postRunnable(new Runnable() {
            @Override
            public void run() {
                try {
                    long total = ContactManager.getInstance().getTotalPossibleFriends();
                    Log("BeepApplication", "Total friends of friends: " + total);
                    if (total >= 0) {
                        AppUtilities.setMixPanelProfile("Total Friends of Friends", total);
                        MixPanelManager.flush();
                    }
                } catch (Exception e) {

                }
            }
        });
    }


    /**
     * Shows a short toast when a broadcast arrives while neither mobile nor Wi-Fi is connected; it
     * changes no state.
     */
    public static class ConnectionChangeReceiver extends BroadcastReceiver {
        final static String EXTRA_AIRPLANE_STATE = "state";

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!BeepApplication.isNetworkOnline()) {
                Toast.makeText(context, "Lost connection to the server.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * LinkedHashMap that drops its oldest entry once it holds more than maxSize entries. The
     * default constructor keeps insertion order, so "oldest" means first inserted, not least
     * recently read.
     */
    public static class MaxSizeHashMap<K, V> extends LinkedHashMap<K, V> {
        private final int maxSize;

        public MaxSizeHashMap(int maxSize) {
            this.maxSize = maxSize;
        }

        /**
         * LinkedHashMap calls this after each insert; returning true when the size passes maxSize
         * removes exactly one eldest entry, so the size never stays above maxSize.
         */
        @Override
        protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
            return size() > maxSize;
        }
    }

}
