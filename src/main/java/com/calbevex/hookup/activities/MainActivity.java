/*
 * Hosts the three-tab main screen for profile, contacts and messages, and routes actions from
 * tabs, dialogs and notifications to other screens. A pager adapter creates each tab fragment on
 * demand and records it in a field. Notification callbacks, onResume and the photo handlers reach
 * the tabs through those fields, and most of them check for null first. Extras from the launching
 * or a newer intent are kept in notificationExtra and read by afterCreated to open a chat or a
 * question. Picked or captured images are decoded here, then compressed, stored and uploaded on a
 * background queue, and the profile tab is updated on the UI thread.
 */
package com.calbevex.hookup.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.calbevex.hookup.R;
import com.calbevex.hookup.app.AddressBookManager;
import com.calbevex.hookup.app.BeepApplication;
import com.calbevex.hookup.app.Config;
import com.calbevex.hookup.app.Events;
import com.calbevex.hookup.app.MixPanelManager;
import com.calbevex.hookup.app.UserSettings;
import com.calbevex.hookup.app.db.ChatManager;
import com.calbevex.hookup.app.db.ContactManager;
import com.calbevex.hookup.app.db.PhotoManager;
import com.calbevex.hookup.app.db.QuestionManger;
import com.calbevex.hookup.dialogs.ContactMenuDialog;
import com.calbevex.hookup.dialogs.GetLuckyDialog;
import com.calbevex.hookup.models.ChatSession;
import com.calbevex.hookup.models.Photo;
import com.calbevex.hookup.models.Question;
import com.calbevex.hookup.models.UserContact;
import com.calbevex.hookup.ui.BaseFragment;
import com.calbevex.hookup.ui.Views.ContactsListFragment;
import com.calbevex.hookup.ui.Views.MessagesListFragment;
import com.calbevex.hookup.ui.Views.ProfileFragment;
import com.calbevex.hookup.util.AppUtilities;
import com.calbevex.hookup.util.IBaseListItem;
import com.calbevex.hookup.util.NotificationCenter;
import com.calbevex.hookup.util.RealPathUtil;
import com.calbevex.hookup.util.Utilities;
import com.calbevex.hookup.websocket.WebSocketManager;
import com.facebook.appevents.AppEventsLogger;
import com.rampo.updatechecker.UpdateChecker;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Implements both dialog listener interfaces, so GetLuckyDialog and ContactMenuDialog report their
 * buttons back here. pager, tabs, adapter, currentTabIndex and the logging and camera helpers are
 * not declared in this class and come from BaseTabActivity.
 */
public class MainActivity extends BaseTabActivity implements GetLuckyDialog.DialogListener, ContactMenuDialog.ContactMenuDialogListener {


    /**
     * Indexed by pager position: 0 Profile, 1 Contacts, 2 Messages. onPageSelected uses it for the
     * action bar title, so its order must match the positions handled in getItem.
     */
    private final String[] titles = {"Profile", "Contacts", "Messages"};
    private static int[][] tabIcons = new int[3][3];
    /**
     * The icon set handed to the adapter at creation. Despite the name, only the profile entry is
     * an active drawable.
     */
    private static int[] tabIconsAllActive = new int[]{R.drawable.profile_active, R.drawable.contacts_inactive, R.drawable.chat_inactive};
    /**
     * setActiveTab loops over this array's length and uses the same index into tabIconsInActive.
     * Both arrays must therefore keep three entries in tab order.
     */
    private static int[] tabIconsActive = new int[]{R.drawable.profile_active, R.drawable.contacts_active, R.drawable.chat_active};
    private static int[] tabIconsInActive = new int[]{R.drawable.profile_inactive, R.drawable.contacts_inactive, R.drawable.chat_inactive};

    static {
        tabIcons[0] = new int[]{R.drawable.profile_active, R.drawable.contacts_inactive, R.drawable.chat_active};
        tabIcons[1] = new int[]{R.drawable.profile_inactive, R.drawable.contacts_active, R.drawable.chat_active};
        tabIcons[2] = new int[]{R.drawable.profile_inactive, R.drawable.contacts_inactive, R.drawable.chat_active};
    }

    /**
     * Assigned by the adapter's getItem or instantiateItem and null until tab 0 has been created,
     * so most callers check it before use.
     */
    private ProfileFragment profileTabFragment;

    private ContactsListFragment contactsTabFragment;

    private MessagesListFragment messagesTabFragment;

    private final BaseFragment[] fragments = {profileTabFragment, contactsTabFragment, messagesTabFragment};
    public ChatSession selectChatSession;
    /**
     * Extras of the launching intent or of the latest new intent. afterCreated clears them only
     * after a chat notification with a positive user id starts a chat. A question extra is not
     * cleared, so any later afterCreated call reads it again.
     */
    private Bundle notificationExtra;
    /**
     * The get-lucky dialog shown last. doGetLucky dismisses it if it is visible and replaces it,
     * so only one instance is tracked.
     */
    private GetLuckyDialog dialog;
    /**
     * Set true at the end of onResume, and set false just before this activity opens a chat, a
     * contact profile or the questions screen.
     */
    public boolean isLast;
    /**
     * Created on first use and then reused. Each show replaces its arguments.
     */
    private ContactMenuDialog contactMenuDialog;

    /**
     * Request codes for the two gallery pickers, which onActivityResult matches.
     */
    private static final int PICK_PROFILE_IMAGE = 1;
    private static final int PICK_PHOTO_IMAGE = 2;
    private static final int WHATSAPP_RESULT = 3;


    /**
     * These are stored in camera_mode rather than sent as request codes. onActivityResult compares
     * them to decide which picture a camera result belongs to.
     */
    private static final int REQUEST_TAKE_COVER_PHOTO = 111;
    private static final int REQUEST_TAKE_PROFILE_PHOTO = 112;
    /**
     * Static, so the value is shared by every instance of the activity and persists while the
     * process lives, even if another instance receives the camera result.
     */
    private static int camera_mode;

    private String currentPhotoPath = null;


    private static final String TAG = "MainActivity";

    /**
     * Queries every activity that can receive the plain-text invite, then aims the intent at one
     * whose package starts with com.whatsapp by setting an explicit component. Any exception while
     * resolving or launching is printed and returns early. The analytics event is therefore sent
     * only after startActivity returns normally.
     */
    public void shareWhatsApp() {
        try {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);

            sendIntent.setType("text/plain");
            String shareBody = Config.getInviteMessage();
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareBody);

            PackageManager pm = BeepApplication.applicationContext.getPackageManager();
            List<ResolveInfo> list = pm.queryIntentActivities(sendIntent, 0);

            // launch the first WhatsApp activity found; nothing is tracked when none exists
            boolean launched = false;
            for (ResolveInfo resolveInfo : list) {
                String packageName = resolveInfo.activityInfo.packageName;
                if (packageName.startsWith("com.whatsapp")) {
                    ComponentName name = new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName, resolveInfo.activityInfo.name);
                    sendIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    // FLAG_ACTIVITY_NO_HISTORY keeps the share screen out of the history once the
                    // user leaves it.
                    sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
                    sendIntent.setComponent(name);

                    startActivity(sendIntent);
                    launched = true;
                    break;
                }

            }

            if (!launched) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        try {
            // The share has already started at this point, so a tracking failure is ignored.
            MixPanelManager.track("WhatsApp Invite", new JSONObject());

        } catch (Exception e) {

        }
    }


    /**
     * Both this method and doInviteFriends only delegate to shareWhatsApp.
     */
    public void inviteThroughWhatsapp() {
        shareWhatsApp();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log(TAG, "Received new Intent: " + intent.toString());
        if (intent == null)
            return;
        // An intent without extras leaves notificationExtra unchanged and routes nothing. When
        // there are extras, afterCreated reruns in full, so the base class's afterCreated, the
        // badge refresh and the update checker also run again.
        if (intent.getExtras() != null) {
            Set<String> keys = intent.getExtras().keySet();
            for (String key : keys) {
                Log(TAG, "Extra key: " + key + " value: " + intent.getExtras().get(key));
            }
            // A tapped notification that reaches the running screen is routed as at creation.
            notificationExtra = intent.getExtras();
            afterCreated();
        }
    }

    /**
     * The adapter and notificationExtra are set before super.onCreate. afterCreated runs only
     * after the notification observers are registered.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log(TAG, "Starting activity with intent: " + getIntent().toString());
        // The adapter builds each tab fragment on first request and keeps it in a field, so later
        // refresh, reload and menu calls reach the same instance. Positions other than 0, 1 and 2
        // return null. A recreated activity gets the fragments the pager restored, without
        // getItem, so instantiateItem keeps those in the fields.
        adapter = new IconTabPagerAdapter(
                getSupportFragmentManager(), titles, tabIconsAllActive) {
            @Override
            public Fragment getItem(int position) {
                BaseFragment currentFragment = null;
                if (position == 2) {
                    if (messagesTabFragment == null) {
                        messagesTabFragment = new MessagesListFragment();
                    }
                    currentFragment = messagesTabFragment;
                } else if (position == 1) {
                    if (contactsTabFragment == null) {
                        contactsTabFragment = new ContactsListFragment();
                    }
                    currentFragment = contactsTabFragment;
                } else if (position == 0) {
                    if (profileTabFragment == null) {
                        profileTabFragment = new ProfileFragment();
                    }
                    currentFragment = profileTabFragment;

                }
                return currentFragment;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                Object fragment = super.instantiateItem(container, position);
                if (position == 2) {
                    messagesTabFragment = (MessagesListFragment) fragment;
                } else if (position == 1) {
                    contactsTabFragment = (ContactsListFragment) fragment;
                } else if (position == 0) {
                    profileTabFragment = (ProfileFragment) fragment;
                }
                return fragment;
            }
        };

        // The extras are kept whole. afterCreated later reads the t, u and q keys from them.
        if (getIntent() != null && getIntent().getExtras() != null) {
            notificationExtra = getIntent().getExtras();
            Set<String> keys = notificationExtra.keySet();
            for (String key : keys) {
                Log(TAG, "Extra key: " + key + " value: " + notificationExtra.get(key));
            }
        }

        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Only these ids are registered here. didReceivedNotification reacts to 1010, 1017, 1006,
        // 1015 and 1019, while 1011 falls to its default branch and is left to the base class.
        NotificationCenter.getInstance().addObserver(this, 1010);
        NotificationCenter.getInstance().addObserver(this, 1017);
        NotificationCenter.getInstance().addObserver(this, 1006);
        NotificationCenter.getInstance().addObserver(this, 1011);
        NotificationCenter.getInstance().addObserver(this, 1015);
        NotificationCenter.getInstance().addObserver(this, 1019);
        afterCreated();

        // The Facebook logger is created once per process and shared through the static field on
        // BeepApplication.
        if (BeepApplication.appEventsLogger == null) {
            BeepApplication.appEventsLogger = AppEventsLogger.newLogger(BeepApplication.applicationContext);

        }

    }

    @Override
    protected boolean afterCreated() {
        boolean res = super.afterCreated();
        setMessagesBadge();

        if (notificationExtra != null) {


            //get type
            String type = notificationExtra.getString("t", null);
            if (type != null && type.equalsIgnoreCase("c")) {
                //get id from it
                Object userIdObject = notificationExtra.get("u");
                // -1 marks an id that is missing or unreadable. Only positive ids pass the check
                // below.
                Long userId = -1l;
                if (userIdObject != null) {
                    if (userIdObject instanceof Long) {
                        userId = (Long) userIdObject;
                    } else if (userIdObject instanceof String) {
                        try {
                            userId = Long.parseLong(userIdObject.toString());
                        } catch (Exception e2) {
                        }
                    }
                }
                if (userId > 0) {
                    //start chat
                    startChat(userId);
                    notificationExtra = null;
                }


            } else if (type != null && type.equalsIgnoreCase("q")) {

                final String id = notificationExtra.getString("q", null);
                if (id != null) {
                    showQuestionChat(id);
                }
            }

        }

        // The update checker starts on each afterCreated call. Any exception it raises is logged
        // and does not stop the method from returning the base result.
        try {
            new UpdateChecker(this);
            UpdateChecker.setSuccessfulChecksRequired(2);
            UpdateChecker.start();
        } catch (Exception e) {
            AppUtilities.logError(e);
        }
        return res;
    }

    /**
     * Looks up the locally stored question by its question id string, and does nothing if none is
     * found. Building the analytics properties and tracking them are posted to the global queue,
     * while the question screen opens at once. The screen receives question.getId(), not the id
     * string that was looked up.
     */
    private void showQuestionChat(String id) {
        if (!TextUtils.isEmpty(id)) {
            final Question question = QuestionManger.getInstance().findByQuestionId(id);
            if (question != null) {

                Utilities.globalQueue.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        if (question != null) {
                            JSONObject properties = new JSONObject();
                            try {
                                properties.put("Question Id", question.getQuestionId());
                                properties.put("Source", "Notification");
                                properties.put("Total Answers", question.getTotalAnswers());
                                properties.put("Question", question.getContent());
                                properties.put("Question Type", question.getContentType());
                            } catch (Exception e) {
                            }

                            try {
                                MixPanelManager.track("View Question", properties);
                            } catch (Exception anE) {
                                anE.printStackTrace();
                            }
                        }
                    }
                });


                Intent intent = new Intent(this, QuestionChatActivity.class);
                intent.putExtra("id", question.getId());
                startActivity(intent);
            }
        }
    }


    /**
     * Cancels every notification this app has shown. Any failure getting or using the service is
     * ignored.
     */
    public void clearNotifications() {
        try {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
        } catch (Exception e) {
        }
    }

    public void reloadTabs() {
    }


    /**
     * Mixpanel is flushed before the base teardown, and a flush failure is only printed.
     */
    @Override
    protected void onDestroy() {

        try {
            MixPanelManager.flush();
        } catch (Exception mpe) {
            mpe.printStackTrace();
        }

        super.onDestroy();
        Log(TAG, "on destroy");
    }

    @Override
    protected void onStart() {
        super.onStart();


    }

    @Override
    protected void onResume() {
        Log(TAG, "on Resume");


        super.onResume();

        /**
         * Logging Facebook Event
         */
        AppEventsLogger.activateApp(BeepApplication.applicationContext);


        // Only one branch runs. Messages win when the messages tab is showing or its reload flag
        // is set. For example, on the contacts tab with shouldReloadMessages true, only the
        // messages list refreshes. Neither reload flag is reset here.
        if (pager.getCurrentItem() == 2 || BeepApplication.shouldReloadMessages) {

            Utilities.RunOnUIThread(new Runnable() {
                @Override
                public void run() {
                    if (messagesTabFragment != null)
                        messagesTabFragment.refreshList();
                }
            });
        } else if (pager.getCurrentItem() == 1 || BeepApplication.shouldReloadContacts) {

            Utilities.RunOnUIThread(new Runnable() {
                @Override
                public void run() {
                    if (contactsTabFragment != null)
                        contactsTabFragment.refreshList();
                }
            });
        }
        isLast = true;


    }


    /**
     * isLast is cleared before leaving. The custom animations replace the default transition to
     * the questions screen.
     */
    public void showQuestions() {
        isLast = false;
        Intent questionIntent = new Intent(this, QuestionsActivity.class);
        startActivity(questionIntent);
        overridePendingTransition(R.anim.open_next, R.anim.close_main);
    }


    /**
     * Analytics are sent only when the contact exists locally, but the profile screen opens for
     * any non-null id. Missing user id, gender or country are sent as empty strings and a missing
     * friend type as 0. The person counter is increased by 1 on each view.
     */
    public void showContactProfile(Long id) {
        if (id != null) {
            UserContact contact = ContactManager.getInstance().findByHashedPhone(id);
            if (contact != null) {
                try {
                    JSONObject properties = new JSONObject();
                    properties.put("Profile Id", !TextUtils.isEmpty(contact.getUserId()) ? contact.getUserId() : "");
                    properties.put("Source", "contacts screen");
                    properties.put("Profile Gender", !TextUtils.isEmpty(contact.getGender()) ? contact.formattedGender() : "");
                    properties.put("Profile Country", !TextUtils.isEmpty(contact.getCountry()) ? contact.getCountry() : "");
                    properties.put("Friend Type", contact.getFriendType() != null ? contact.getFriendType() : 0);
                    MixPanelManager.track("View Profile", properties);
                } catch (Exception e) {
                    logError(e);
                }

                try {
                    MixPanelManager.person().increment("Total Profile View", 1d);
                } catch (Exception e) {
                }
            }

            isLast = false;
            Intent contactProfileIntent = new Intent(this, ContactProfileActivity.class);
            contactProfileIntent.putExtra("id", id);
            startActivity(contactProfileIntent);

        }
    }


    /**
     * A null room id opens nothing.
     */
    public void showChat(String roomId) {
        if (roomId != null) {
            isLast = false;
            Intent chatIntent = new Intent(this, ChatActivity.class);
            chatIntent.putExtra("session_id", roomId);
            startActivity(chatIntent);
        }
    }


    /**
     * The menu key on tab 0 returns whatever the profile tab's showMenu returns. On other tabs the
     * case falls through to default and reaches the base handling.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP || event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_MENU:
                    if (pager.getCurrentItem() == 0)
                        return profileTabFragment.showMenu();
                default:
                    break;
            }
        }

        return super.onKeyUp(keyCode, event);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }


    @Override
    protected void onPause() {
        super.onPause();

    }


    /**
     * Position must be 0 to 2, because it indexes titles. super.onPageSelected runs first, and
     * setActiveTab then sets the icons.
     */
    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
        getSupportActionBar().setTitle(titles[position]);
        setActiveTab(position);

    }

    /**
     * Every tab gets its plain active or inactive icon first, then setMessagesBadge overwrites tab
     * 2. That order keeps the unread variant. setMessagesBadge chooses active or inactive from
     * currentTabIndex, not from position.
     */
    private void setActiveTab(int position) {
        int count = tabIconsActive.length;

        for (int i = 0; i < count; i++) {
            if (position == i) {
                tabs.setTabIcon(i, tabIconsActive[i]);
            } else {
                tabs.setTabIcon(i, tabIconsInActive[i]);
            }
        }
        setMessagesBadge();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        super.onPageScrollStateChanged(state);
    }

    /**
     * The base class gets the first chance; if it handles the id, nothing here runs. Otherwise
     * this returns true for the ids handled below and false for any other id.
     */
    @Override
    public boolean didReceivedNotification(int id, Object... args) {
        boolean val = super.didReceivedNotification(id, args);
        if (!val) {
            val = true;
            switch (id) {
                case 1010:
                case 1017:
                    Utilities.RunOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            // The flag is set even when the list refreshes now, so onResume will
                            // also refresh the messages list.
                            BeepApplication.shouldReloadMessages = true;
                            if (pager.getCurrentItem() == 2 && messagesTabFragment != null) {
                                messagesTabFragment.refreshList();
                            }
                            setMessagesBadge();
                        }
                    });

                    break;
                // Contact changes set the contacts reload flag and refresh the list only while the
                // contacts tab is showing.
                case 1006:

                    Utilities.RunOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            BeepApplication.shouldReloadContacts = true;
                            if (pager.getCurrentItem() == 1 && contactsTabFragment != null) {
                                contactsTabFragment.refreshList();
                            }
                        }
                    });
                    break;
                // 1005 shares the profile branch. handleCoverPhoto posts it after a new photo is
                // added.
                case 1005:
                case 1015:
                case 1019:

                    Utilities.RunOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            // reload the profile now if visible, otherwise on next show
                            if (pager.getCurrentItem() == 0) {

                                if (profileTabFragment != null)
                                    profileTabFragment.loadProfile();
                            } else {
                                BeepApplication.shouldReloadProfile = true;
                            }

                        }
                    });

                    break;
                default:
                    val = false;
                    break;

            }
        }
        return val;
    }

    /**
     * A count above zero selects the _1 drawables. For example, 3 unread sessions while the
     * contacts tab is current shows chat_inactive_1, and 0 unread on tab 2 shows chat_active.
     */
    public void setMessagesBadge() {
        Long count = ChatManager.getInstance().getUnreadSessionsCounts();

        if (count > 0) {
            if (currentTabIndex == 2)
                tabs.setTabIcon(2, R.drawable.chat_active_1);
            else
                tabs.setTabIcon(2, R.drawable.chat_inactive_1);
        } else {
            if (currentTabIndex == 2)
                tabs.setTabIcon(2, R.drawable.chat_active);
            else
                tabs.setTabIcon(2, R.drawable.chat_inactive);
        }
    }

    /**
     * camera_mode must be set before dispatchTakePictureIntent, because onActivityResult reads it
     * to choose between the profile and cover handlers.
     */
    public void onProfilePictureCameraClicked() {
        camera_mode = REQUEST_TAKE_PROFILE_PHOTO;
        dispatchTakePictureIntent();
    }

    /**
     * The chooser result comes back with PICK_PROFILE_IMAGE and goes to pickedProfilePicture.
     */
    public void onProfilePictureClicked() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, "Profile Picture"), PICK_PROFILE_IMAGE);

    }

    public void onAddPhotoCameraClicked() {
        camera_mode = REQUEST_TAKE_COVER_PHOTO;
        dispatchTakePictureIntent();
    }

    public void onAddPhotoClicked() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, "Add Photo"), PICK_PHOTO_IMAGE);
    }

    /**
     * Gallery results need a data Uri. Camera results are read from
     * BeepApplication.currentPhotoPath instead, so their data is not checked. A cancelled or
     * unmatched result only logs the request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 101 is the camera capture request
        if (requestCode == PICK_PROFILE_IMAGE && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            pickedProfilePicture(data);
        } else if (requestCode == PICK_PHOTO_IMAGE && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            pickedCoverPhoto(data);
        } else if (requestCode == 101 && resultCode == Activity.RESULT_OK && camera_mode == REQUEST_TAKE_COVER_PHOTO) {
            BeepApplication.Log(TAG, "Temp path cover selected: " + BeepApplication.currentPhotoPath);
            pickedCoverPhotoCamera();
        } else if (requestCode == 101 && resultCode == Activity.RESULT_OK &&
                resultCode != Activity.RESULT_CANCELED && camera_mode == REQUEST_TAKE_PROFILE_PHOTO) {
            BeepApplication.Log(TAG, "Temp path profile selected: " + BeepApplication.currentPhotoPath);
            pickedProfilePictureCamera();
        } else {
            Log(TAG, requestCode + "");
        }
    }

    /**
     * Does nothing if the captured file does not exist. Its rotation is read from the file path,
     * and it is decoded with a bound of 500 before the cover handling runs.
     */
    private void pickedCoverPhotoCamera() {

        Log(TAG, "Camera cover image");
        File imgFile = new File(BeepApplication.currentPhotoPath);

        if (imgFile.exists()) {
            Uri uri = Uri.fromFile(imgFile);
            try {

                int rotation = BeepApplication.getRotation(imgFile.getAbsolutePath());
                Bitmap bitmap = BeepApplication.decodeUri(uri, 500, rotation);
                Log(TAG, "Camera cover photo: " + uri.toString());

                handleCoverPhoto(bitmap);


            } catch (Exception e) {
                logError(e);
            }
        }


    }

    /**
     * The profile camera path catches only FileNotFoundException, whereas the cover camera path
     * catches any Exception.
     */
    private void pickedProfilePictureCamera() {

        Log(TAG, "Camera profile image");

        File imgFile = new File(BeepApplication.currentPhotoPath);

        if (imgFile.exists()) {
            Uri uri = Uri.fromFile(imgFile);
            try {
                int rotation = BeepApplication.getRotation(imgFile.getAbsolutePath());
                Bitmap bitmap = BeepApplication.decodeUri(uri, 500, rotation);

                handleProfilePicture(bitmap);
            } catch (FileNotFoundException fileNotFoundException) {
                logError(fileNotFoundException);
            }
        }

    }

    /**
     * Reading the rotation is best-effort. If the real path cannot be resolved, rotation stays 0
     * and the image is decoded without rotation.
     */
    private void pickedCoverPhoto(Intent data) {

        Uri pickedImage = data.getData();
        int rotation = 0;
        try {
            rotation = BeepApplication.getRotation(RealPathUtil.getRealPath(pickedImage));
        } catch (Exception e) {
        }

        try {
            Bitmap bitmap = BeepApplication.decodeUri(pickedImage, 500, rotation);

            Log(TAG, "Picked photo: " + pickedImage.toString());
            handleCoverPhoto(bitmap);


        } catch (Exception e) {
            logError(e);
        }

    }


    /**
     * The temp file path is created on the calling thread. The bitmap is saved at quality 90
     * before addPhoto and uploadPhoto receive that path, so the file exists when they use it. The
     * profile tab is then given the new photo on the UI thread, and 1005 is posted from the queue
     * thread.
     */
    private void handleCoverPhoto(final Bitmap bitmap) {
        final String tempFile = BeepApplication.createTempFile();
        Utilities.globalQueue.postRunnable(new Runnable() {
            public void run() {
                AppUtilities.saveCompressedPhoto(bitmap, tempFile, 90);

                final Photo photo = PhotoManager.getInstance().addPhoto(tempFile);
                BeepApplication.uploadPhoto(tempFile, "jpg");


                Utilities.RunOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        if (profileTabFragment != null)
                            profileTabFragment.refreshPictures(photo);
                    }
                });

                NotificationCenter.getInstance().postNotificationName(1005);

            }
        });
    }


    /**
     * Rotation falls back to 0 on any failure, as in pickedCoverPhoto. Decode or handling errors
     * are logged, and nothing is uploaded.
     */
    private void pickedProfilePicture(Intent data) {

        Log(TAG, "Picking image");
        Uri pickedImage = data.getData();
        int rotation = 0;

        try {
            rotation = BeepApplication.getRotation(RealPathUtil.getRealPath(pickedImage));
        } catch (Exception e) {
        }


        try {
            Bitmap bitmap = BeepApplication.decodeUri(pickedImage, 500, rotation);

            Log(TAG, "Picked photo: " + pickedImage.toString());
            Log(TAG, "URI: " + pickedImage.getPath());
            handleProfilePicture(bitmap);


        } catch (Exception e) {
            logError(e);
        }
    }


    /**
     * Unlike cover photos, no PhotoManager record is made. After the upload call returns, the path
     * is saved as the temporary profile picture and the tab shows the local file.
     */
    private void handleProfilePicture(final Bitmap bitmap) {
        final String path = BeepApplication.createTempFile();

        Utilities.globalQueue.postRunnable(new Runnable() {
            public void run() {
                AppUtilities.saveCompressedPhoto(bitmap, path, 90);
                BeepApplication.uploadProfilePicture(path, "jpg");

                Utilities.RunOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        UserSettings.getInstance().saveTempProfilePicPath(path);

                        if (profileTabFragment != null)

                            profileTabFragment.setUserProfilePictureWithUri(Uri.fromFile(new File(path)));
                    }
                });
            }
        });

    }

    /**
     * Opens the photo viewer on the user's own photos, keyed by the user's hashed phone, starting
     * at index.
     */
    public void showProfileSlide(int index) {
        Intent photoIntent = new Intent(this, PhotoViewActivity.class);
        photoIntent.putExtra("id", UserSettings.getInstance().getHashedPhone());
        photoIntent.putExtra("index", index);
        photoIntent.putExtra("from_contact", "Profile");
        startActivity(photoIntent);
    }

    public void showSettings() {
        Intent settingsIntent = new Intent(this, SettingsActivity.class);
        settingsIntent.putExtra("mode", SettingsActivity.MAIN_SETTINGS);
        startActivity(settingsIntent);
    }

    /**
     * The contact is looked up by hashed phone and passed to ChatManager as found. The chat screen
     * opens only if a session comes back.
     */
    public void startChat(Long hashedPhone) {
        ChatSession session=ChatManager.getInstance().startChat(ContactManager.getInstance().findByHashedPhone(hashedPhone));

        if(session!=null) {
            isLast=false;
            Intent chatIntent = new Intent(this, ChatActivity.class);
            chatIntent.putExtra("session_id", session.getRoomId());
            startActivity(chatIntent);
        }
    }

    /**
     * A null id shows nothing, and a null status is sent as 0. The single dialog instance gets
     * fresh arguments on every call.
     */
    public void showContactMenuDialog(final Long id, final String name, final Integer status, final String imageFile) {
        if (id != null) {
            if (contactMenuDialog == null) {
                contactMenuDialog = ContactMenuDialog.instance(this);
            }
            final Bundle params = new Bundle();
            params.putString("name", name);
            params.putString("image", imageFile);
            params.putInt("status", status != null ? status : 0);
            params.putLong("hash_phone", id);

            contactMenuDialog.setArguments(params);
            contactMenuDialog.show(getSupportFragmentManager(), "ContactMenuDialog");

        }


    }


    /**
     * Returns when the contact is unknown or its feeling status is already 1. A null status is
     * allowed through and sent as 0. Any earlier dialog is dismissed if it is visible and then
     * replaced.
     */
    public void doGetLucky(final Long hashedPhone) {

        final UserContact contact = ContactManager.getInstance().findByHashedPhone(hashedPhone);
        if (contact == null || (contact.getFeelingStatus() != null && contact.getFeelingStatus() == 1))
            return;
        if (dialog != null) {
            if (dialog.isVisible()) {
                dialog.dismiss();
            }
            dialog = null;
        }

        dialog = GetLuckyDialog.instance(this);

        final Bundle params = new Bundle();
        params.putString("name", contact.nameOrUsername());
        params.putString("image", contact.getProfileImageFile());
        params.putLong("hash_phone", contact.getHashedPhone());
        params.putInt("status", contact.getFeelingStatus() != null ? contact.getFeelingStatus() : 0);

        dialog.setArguments(params);
        dialog.show(getSupportFragmentManager(), "GetLuckyDialogFragment");
    }


    /**
     * Shared by both dialogs. It dismisses the given fragment only while it is visible.
     */
    @Override
    public void cancelDialog(Bundle params, DialogFragment fragment) {
        if (fragment != null && fragment.isVisible()) {
            fragment.dismiss();


        }

    }

    /**
     * The dialog is closed first. The get-lucky request is then sent for the hash_phone argument,
     * with true.
     */
    @Override
    public void okDialog(Bundle params, DialogFragment fragment) {
        cancelDialog(params, fragment);

        WebSocketManager.getInstance().requestGetLucky(params.getLong("hash_phone"),true);

    }

    /**
     * The menu is dismissed before the action runs. Bundle.getLong gives 0 when hash_phone is
     * absent. Action ids other than the three below are ignored.
     */
    @Override
    public void onAction(Bundle params, int action) {

        if (contactMenuDialog != null && contactMenuDialog.isVisible()) {
            contactMenuDialog.dismiss();
        }

       switch (action){
           case R.id.contact_menu_chat:
               startChat(params.getLong("hash_phone"));
               break;
           case R.id.contact_menu_get_lucky:
               doGetLucky(params.getLong("hash_phone"));
               break;
           case R.id.contact_menu_block:
               blockContact(params.getLong("hash_phone"));
               break;
       }

    }
    /**
     * Unknown contacts get no dialog. The block request is sent only from the positive button.
     * Cancel and a touch outside close the dialog without sending anything.
     */
    private void blockContact(Long hash_phone){

        final UserContact contact=ContactManager.getInstance().findByHashedPhone(hash_phone);
        if(contact!=null){
            AlertDialog.Builder dialog_builder =
                    new AlertDialog.Builder(this)
                            .setMessage("Are you sure you want to block "+contact.nameOrUsername()+"?");
            dialog_builder.setPositiveButton(R.string.block, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog,
                                    int which) {

                    if (contact != null) {

                        WebSocketManager.getInstance().blockContact(contact.getHashedPhone());
                    }
                }
            })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {

                        }
                    });
            AlertDialog dialog = dialog_builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();

        }
    }

    public void gotoContacts() {
        showNotifications(IBaseListItem.BaseListItemType.CONTACT);
    }

    /**
     * CONTACT and CONTACT_FRIEND share the same title, and RECOMMENDATION has its own. Any other
     * type keeps "Notifications". The mode extra carries the enum name.
     */
    public void showNotifications(IBaseListItem.BaseListItemType type) {
        String title = "Notifications";
        switch (type) {
            case CONTACT:
                title = "Recent Friends";
                break;
            case CONTACT_FRIEND:
                title = "Recent Friends";
                break;
            case RECOMMENDATION:
                title = "Recommendations";
        }
        Intent notificationIntent = new Intent(this, NotificationListActivity.class);
        notificationIntent.putExtra("title", title);
        notificationIntent.putExtra("mode", type.name());
        startActivity(notificationIntent);

    }

    /**
     * The base class handles the click first. A chat message click opens that room after a 10 ms
     * delay and reports handled. Other types return the base result.
     */
    @Override
    protected synchronized boolean onInAppNotificationClicked(final Events.InAppEvent event) {
        boolean val = super.onInAppNotificationClicked(event);
        if (!val) {
            switch (event.getInAppEventType()) {
                case CHAT_MESSAGE: {
                    Utilities.RunOnUIThreadWithDelay(new Runnable() {
                        @Override
                        public void run() {
                            showChat(event.getStringValueForKey("room"));
                        }
                    }, 10);
                    val = true;
                    break;
                }
            }

        }

        return val;
    }

    /**
     * Does nothing until the profile tab exists.
     */
    public void shouldHideNoPhotos() {

        if (profileTabFragment != null)
            profileTabFragment.hideNoPhotos();

    }

    public void doInviteFriends() {
        shareWhatsApp();
    }

    /**
     * Passes true to saveContactsToDb.
     */
    public void syncContacts() {

        AddressBookManager.getInstance().saveContactsToDb(true);
    }

}
