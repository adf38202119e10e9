/*
 * One activity class draws five settings screens: main, profile, questions, gender and age range.
 * An integer "mode" extra picks which build method fills the shared settings list, and the adapter
 * shows that list. refreshList repeats the same choice and hands the new list to the adapter.
 * Tapping a row acts on the row's SettingsItemType. Navigation rows start another activity, often
 * this class again with a different mode. Choice rows write UserSettings, push the change through
 * WebSocketManager and rebuild. Notification 1012, which saveSettings posts, makes every instance
 * that registered for it rebuild.
 */
package com.calbevex.hookup.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calbevex.hookup.R;
import com.calbevex.hookup.app.Config;
import com.calbevex.hookup.app.UserSettings;
import com.calbevex.hookup.app.db.ContactManager;
import com.calbevex.hookup.app.db.StatusMessageManager;
import com.calbevex.hookup.models.StatusMessage;
import com.calbevex.hookup.util.AppUtilities;
import com.calbevex.hookup.util.BaseListAdapter;
import com.calbevex.hookup.util.BaseListItem;
import com.calbevex.hookup.util.NotificationCenter;
import com.calbevex.hookup.util.SettingsItemType;
import com.calbevex.hookup.util.Utilities;
import com.calbevex.hookup.websocket.WebSocketManager;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Values for the "mode" extra, which onCreate reads with getInt. Each value picks a build
     * method and an action bar title. Any other value, including 0, gets an empty list.
     */
    public static final Integer MAIN_SETTINGS = 1;
    public static final Integer PROFILE_SETTINGS = 2;
    public static final Integer QUESTIONS_SETTINGS = 3;
    public static final Integer GENDER_SETTINGS = 4;
    public static final Integer AGE_SETTINGS = 5;

    /**
     * Null only when the intent carried no extras at all, which falls back to the main screen. It
     * is set once in onCreate and read again on every refresh.
     */
    Integer settingsMode;
    /**
     * Both the adapter and onItemClick read this list. Each build method replaces it with a new
     * ArrayList rather than changing it in place, so the adapter must be handed the new list
     * afterwards.
     */
    List<BaseListAdapter.SettingsBaseListItem> settings;
    BaseListAdapter<BaseListAdapter.SettingsBaseListItem> adapter;
    ListView settingsListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getIntent().getExtras();
        if (b != null) {
            // getInt returns 0 when a bundle exists but has no "mode" key. 0 matches no constant,
            // so such a launch shows an empty list under the title "Settings".
            settingsMode = b.getInt("mode");
        }
        String title = "Settings";
        if (settingsMode != null) {
            if (!settingsMode.equals(MAIN_SETTINGS)) {
                if (settingsMode.equals(PROFILE_SETTINGS)) {
                    title = "Profile Settings";
                    buildProfileSettings();
                } else if (settingsMode.equals(QUESTIONS_SETTINGS)) {
                    title = "Questions Settings";
                    buildQuestionsSettings();
                } else if (settingsMode.equals(AGE_SETTINGS)) {
                    title = "Age Range";
                    buildAgeSettings();
                } else if (settingsMode.equals(GENDER_SETTINGS)) {
                    title = "Gender";
                    buildGenderSettings();
                } else {
                    settings = new ArrayList<BaseListAdapter.SettingsBaseListItem>();
                }
            } else {
                title = "Settings";
                buildMainSettings();
            }
        } else {
            title = "Settings";
            buildMainSettings();
        }
        // The list has to be built above this point, because the adapter below is constructed with
        // settings.
        activityView = getLayoutInflater().inflate(R.layout.activity_settings, null);
        settingsListView = (ListView) activityView.findViewById(R.id.settings_listview);
        settingsListView.setOnItemClickListener(this);
        adapter = new BaseListAdapter<BaseListAdapter.SettingsBaseListItem>(this, settings) {
            @Override
            public void postRender(BaseViewHolder holder, BaseListItem baseListItem, int position) {
                super.postRender(holder, baseListItem, position);
            }
        };
        settingsListView.setAdapter(adapter);
        setContentView(activityView);
        // With the up arrow shown, a tap on it arrives in onOptionsItemSelected as
        // android.R.id.home and is turned into a back press.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(title);
        // Registers for 1012 so that a save made in any open instance rebuilds this one too. For
        // example, picking Female in gender mode refreshes the Gender row on the profile screen
        // below it.
        NotificationCenter.getInstance().addObserver(this, 1012);
    }

    private void refreshList() {
        // Rebuilding settings and passing it to updateList happen in one Runnable on the UI
        // thread. This keeps the list that onItemClick indexes the same as the one the adapter
        // shows. The branching matches onCreate but leaves the title as it is.
        Utilities.RunOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (settingsMode != null) {
                    if (!settingsMode.equals(MAIN_SETTINGS)) {
                        if (settingsMode.equals(PROFILE_SETTINGS)) {
                            buildProfileSettings();
                        } else if (settingsMode.equals(QUESTIONS_SETTINGS)) {
                            buildQuestionsSettings();
                        } else if (settingsMode.equals(AGE_SETTINGS)) {
                            buildAgeSettings();
                        } else if (settingsMode.equals(GENDER_SETTINGS)) {
                            buildGenderSettings();
                        } else {
                            settings = new ArrayList<BaseListAdapter.SettingsBaseListItem>();
                        }
                    } else {
                        buildMainSettings();
                    }
                } else {
                    buildMainSettings();
                }
                adapter.updateList(settings);
            }
        });
    }

    /**
     * Two rows. A row is checked when the stored gender equals the type's string ("male" or
     * "female") ignoring case, so at most one is checked, and none if the stored value matches
     * neither.
     */
    private void buildGenderSettings() {
        settings = new ArrayList<BaseListAdapter.SettingsBaseListItem>();
        if (UserSettings.getInstance().getGender().equalsIgnoreCase(SettingsItemType.GENDER_MALE.toString())) {
            settings.add(BaseListAdapter.SettingsBaseListItem.createChecked("Male", "Male", SettingsItemType.GENDER_MALE));
        } else {
            settings.add(BaseListAdapter.SettingsBaseListItem.createNoImage("Male", "Male", SettingsItemType.GENDER_MALE));
        }
        if (UserSettings.getInstance().getGender().equalsIgnoreCase(SettingsItemType.GENDER_FEMALE.toString())) {
            settings.add(BaseListAdapter.SettingsBaseListItem.createChecked("Female", "Female", SettingsItemType.GENDER_FEMALE));
        } else {
            settings.add(BaseListAdapter.SettingsBaseListItem.createNoImage("Female", "Female", SettingsItemType.GENDER_FEMALE));
        }
    }

    /**
     * Four fixed ranges, checked the same way as gender. The stored string is compared
     * case-insensitively with each type's string (its label), and at most one row is checked.
     */
    private void buildAgeSettings() {
        settings = new ArrayList<BaseListAdapter.SettingsBaseListItem>();
        if (UserSettings.getInstance().getAgeRange().equalsIgnoreCase(SettingsItemType.AGE_RANGE_BELOW_20.toString())) {
            settings.add(BaseListAdapter.SettingsBaseListItem.createChecked("Below 20", "Below 20", SettingsItemType.AGE_RANGE_BELOW_20));
        } else {
            settings.add(BaseListAdapter.SettingsBaseListItem.createNoImage("Below 20", "Below 20", SettingsItemType.AGE_RANGE_BELOW_20));
        }
        if (UserSettings.getInstance().getAgeRange().equalsIgnoreCase(SettingsItemType.AGE_RANGE_20_25.toString())) {
            settings.add(BaseListAdapter.SettingsBaseListItem.createChecked("20-25", "20-25", SettingsItemType.AGE_RANGE_20_25));
        } else {
            settings.add(BaseListAdapter.SettingsBaseListItem.createNoImage("20-25", "20-25", SettingsItemType.AGE_RANGE_20_25));
        }
        if (UserSettings.getInstance().getAgeRange().equalsIgnoreCase(SettingsItemType.AGE_RANGE_26_30.toString())) {
            settings.add(BaseListAdapter.SettingsBaseListItem.createChecked("26-30", "26-30", SettingsItemType.AGE_RANGE_26_30));
        } else {
            settings.add(BaseListAdapter.SettingsBaseListItem.createNoImage("26-30", "26-30", SettingsItemType.AGE_RANGE_26_30));
        }
        if (UserSettings.getInstance().getAgeRange().equalsIgnoreCase(SettingsItemType.AGE_RANGE_ABOVE_30.toString())) {
            settings.add(BaseListAdapter.SettingsBaseListItem.createChecked("Above 30", "Above 30", SettingsItemType.AGE_RANGE_ABOVE_30));
        } else {
            settings.add(BaseListAdapter.SettingsBaseListItem.createNoImage("Above 30", "Above 30", SettingsItemType.AGE_RANGE_ABOVE_30));
        }
    }

    private void buildMainSettings() {
        // A boxed Long. The comparison with 1 below unboxes it and compares the numbers.
        Long blockedCounts = ContactManager.getInstance().blockedContactsCount();
        settings = new ArrayList<BaseListAdapter.SettingsBaseListItem>();
        // Row order here is only display order. onItemClick acts on each row's type, so rows can
        // be reordered without touching the click handling.
        settings.add(BaseListAdapter.SettingsBaseListItem.create("Profile", "Update your personal profile", SettingsItemType.PROFILE));
        settings.add(BaseListAdapter.SettingsBaseListItem.create("21 Questions", "Manage questions preferences", SettingsItemType.QUESTIONS));
        // The plural depends on the count: 1 gives "1 contact blocked", while 0 or 3 give "0
        // contacts blocked" and "3 contacts blocked".
        settings.add(BaseListAdapter.SettingsBaseListItem.create("Blocked Contacts", blockedCounts + " contact" + (blockedCounts == 1 ? "" : "s") + " blocked", SettingsItemType.BLOCKED));
        settings.add(BaseListAdapter.SettingsBaseListItem.create("Private Contacts", "Contacts who won't get Beep requests", SettingsItemType.PRIVATE_CONTACTS));
        settings.add(BaseListAdapter.SettingsBaseListItem.create("About", "Version " + Config.getAppVersion(), SettingsItemType.ABOUT));
        // The label and icon capture isReady at build time. They change only when the list is
        // rebuilt, which happens on resume, on notification 1012 or after a save.
        settings.add(BaseListAdapter.SettingsBaseListItem.create("Connection Status", WebSocketManager.getInstance().isReady() ? "Connected" : "Connecting...", WebSocketManager.getInstance().isReady() ? R.drawable.checker : R.drawable.check, SettingsItemType.CONNECTION_STATUS));
        settings.add(BaseListAdapter.SettingsBaseListItem.create("Send Feedback", "Tell us what you think", SettingsItemType.SEND_FEEDBACK));
        settings.add((BaseListAdapter.SettingsBaseListItem.create("Help", "Frequently Asked Questions", SettingsItemType.HELP)));
    }

    private void buildProfileSettings() {
        // Every profile row opens a screen when tapped. Nothing on this screen changes a value
        // directly.
        settings = new ArrayList<BaseListAdapter.SettingsBaseListItem>();
        String username = UserSettings.getInstance().getUserName();
        String email = UserSettings.getInstance().getEmail();
        // Looks up the message for the stored status id. If none is found, or its content is null,
        // the row shows the fixed default text.
        StatusMessage status = StatusMessageManager.getInstance().findByStatusId(UserSettings.getInstance().getStatusId());
        String gender = UserSettings.getInstance().getGender();
        UserSettings.getInstance().getAgeRange();
        // A null username, email or gender is shown as "None".
        settings.add(BaseListAdapter.SettingsBaseListItem.create("Username", username != null ? username : "None", SettingsItemType.USERNAME));
        settings.add(BaseListAdapter.SettingsBaseListItem.create("Email", email != null ? email : "None", SettingsItemType.EMAIL));
        settings.add(BaseListAdapter.SettingsBaseListItem.create("Status", status != null && status.getContent() != null ? status.getContent() : "Keep calm and get lucky", SettingsItemType.STATUS_MESSAGE));
        settings.add(BaseListAdapter.SettingsBaseListItem.create("Gender", gender != null ? gender : "None", SettingsItemType.GENDER));
        settings.add(BaseListAdapter.SettingsBaseListItem.create("Age range", "" + UserSettings.getInstance().getAgeRange(), SettingsItemType.AGE_RANGE));
        settings.add(BaseListAdapter.SettingsBaseListItem.create("Country", "" + UserSettings.getInstance().getCountry(), SettingsItemType.COUNTRY));
    }

    private void buildQuestionsSettings() {
        settings = new ArrayList<BaseListAdapter.SettingsBaseListItem>();
        // Each of the four flags is read by its type: true gives a checked row and false an
        // unchecked one. Tapping a row toggles the same flag and rebuilds the list, so the check
        // mark flips.
        if (UserSettings.getInstance().getQuestionsSettings(SettingsItemType.ASKED)) {
            settings.add(BaseListAdapter.SettingsBaseListItem.createChecked("Asked", "Notifications on questions you asked", SettingsItemType.ASKED));
        } else {
            settings.add(BaseListAdapter.SettingsBaseListItem.createNoImage("Asked", "Notifications on questions you asked", SettingsItemType.ASKED));
        }
        if (UserSettings.getInstance().getQuestionsSettings(SettingsItemType.CONTRIBUTED)) {
            settings.add(BaseListAdapter.SettingsBaseListItem.createChecked("Contributed", "Notifications on questions you contributed", SettingsItemType.CONTRIBUTED));
        } else {
            settings.add(BaseListAdapter.SettingsBaseListItem.createNoImage("Contributed", "Notifications on questions you contributed", SettingsItemType.CONTRIBUTED));
        }
        if (UserSettings.getInstance().getQuestionsSettings(SettingsItemType.FAVORITED)) {
            settings.add(BaseListAdapter.SettingsBaseListItem.createChecked("Favorited", "Notifications on questions you favorited", SettingsItemType.FAVORITED));
        } else {
            settings.add(BaseListAdapter.SettingsBaseListItem.createNoImage("Favorited", "Notifications on questions you favorited", SettingsItemType.FAVORITED));
        }
        if (UserSettings.getInstance().getQuestionsSettings(SettingsItemType.FRIENDS)) {
            settings.add(BaseListAdapter.SettingsBaseListItem.createChecked("Friends", "Notify me of friends' questions", SettingsItemType.FRIENDS));
        } else {
            settings.add(BaseListAdapter.SettingsBaseListItem.createNoImage("Friends", "Notify me of friends' questions", SettingsItemType.FRIENDS));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilding on every resume picks up values changed in screens opened from here, such as
        // an edited username or a new blocked count.
        refreshList();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            // The tap is consumed with no action, so it never reaches the superclass handler.
            case R.id.action_contact:
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // No header views are added, so position indexes settings directly. This relies on settings
        // being the list the adapter shows.
        BaseListAdapter.SettingsBaseListItem settingsItem = settings.get(position);
        // There is no default branch. Types without a case here, such as CONNECTION_STATUS and
        // HELP, do nothing when tapped.
        switch (settingsItem.getSettingsItemType()) {
            case PROFILE:
                showProfileSettings();
                break;
            case USERNAME:
                editUsername();
                break;
            case EMAIL:
                editEmail();
                break;
            case STATUS_MESSAGE:
                showStatusMessages();
                break;
            case GENDER:
                showGenderSettings();
                break;
            case GENDER_MALE:
            case GENDER_FEMALE:
                // The type's string ("male"/"female") is stored as the gender, and
                // buildGenderSettings compares against it.
                UserSettings.getInstance().saveGender(settingsItem.getSettingsItemType().toString());
                AppUtilities.setMixPanelProfile("$gender", settingsItem.getSettingsItemType().toString());
                saveSettings();
                break;
            case AGE_RANGE:
                showAgeSettings();
                break;
            case AGE_RANGE_BELOW_20:
            case AGE_RANGE_20_25:
            case AGE_RANGE_26_30:
            case AGE_RANGE_ABOVE_30:
                // As with gender, the type's string is the stored value and is also sent as the
                // analytics property.
                UserSettings.getInstance().saveAgeRange(settingsItem.getSettingsItemType().toString());
                AppUtilities.setMixPanelProfile("Age Range", settingsItem.getSettingsItemType().toString());
                saveSettings();
                break;
            case COUNTRY:
                selectCountry();
                break;
            case QUESTIONS:
                showQuestionsSettings();
                break;
            case ASKED:
                // The toggle flips the stored flag. saveQuestionsSettings then sends the questions
                // settings and rebuilds, so the row's check mark matches the new value.
                UserSettings.getInstance().toggleQuestionsSettings(SettingsItemType.ASKED);
                saveQuestionsSettings();
                break;
            case CONTRIBUTED:
                UserSettings.getInstance().toggleQuestionsSettings(SettingsItemType.CONTRIBUTED);
                saveQuestionsSettings();
                break;
            case FAVORITED:
                UserSettings.getInstance().toggleQuestionsSettings(SettingsItemType.FAVORITED);
                saveQuestionsSettings();
                break;
            case FRIENDS:
                UserSettings.getInstance().toggleQuestionsSettings(SettingsItemType.FRIENDS);
                saveQuestionsSettings();
                break;
            case BLOCKED:
                showBlockedContacts();
                break;
            case ABOUT:
                showAbout();
                break;
            case PRIVATE_CONTACTS:
                showPrivateContacts();
                break;
            case SEND_FEEDBACK:
                sendFeedback();
                break;
        }
    }

    private void selectCountry() {
        Intent intent = new Intent(this, SelectCountryActivity.class);
        intent.putExtra("from_settings", true);
        startActivity(intent);
        // Each navigation here swaps the default animation for open_next and close_main. This call
        // only takes effect right after startActivity.
        overridePendingTransition(R.anim.open_next, R.anim.close_main);
    }

    private void showPrivateContacts() {
        Intent intent = new Intent(this, PrivateContactActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.open_next, R.anim.close_main);
    }

    private void sendFeedback() {
        // ACTION_SENDTO with a mailto URI limits the handlers to email apps and addresses the
        // configured feedback address. The chooser lets the user pick an app each time.
        final Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", Config.getFeedbackEmail(), null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Beep Android Feedback");
        startActivity(Intent.createChooser(emailIntent, "Send email..."));
    }

    private void saveSettings() {
        // The order is: send the profile to the server, post 1012 so registered settings screens
        // rebuild, post 1005 for other listeners, then rebuild this screen directly.
        WebSocketManager.getInstance().updateUserProfile();
        NotificationCenter.getInstance().postNotificationName(1012);
        NotificationCenter.getInstance().postNotificationName(1005);
        refreshList();
    }

    private void showAgeSettings() {
        // Opens a new instance of this activity in age mode, and its onCreate reads the mode back
        // with getInt. The gender, questions and profile screens are opened the same way.
        Intent intent = new Intent(this, SettingsActivity.class);
        intent.putExtra("mode", AGE_SETTINGS);
        startActivity(intent);
        overridePendingTransition(R.anim.open_next, R.anim.close_main);
    }

    private void showGenderSettings() {
        Intent intent = new Intent(this, SettingsActivity.class);
        intent.putExtra("mode", GENDER_SETTINGS);
        startActivity(intent);
        overridePendingTransition(R.anim.open_next, R.anim.close_main);
    }

    private void showAbout() {
        Intent intent = new Intent(this, AboutActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.open_next, R.anim.close_main);
    }

    private void saveQuestionsSettings() {
        // Unlike saveSettings, no notification is posted, so only this screen rebuilds.
        WebSocketManager.getInstance().updateQuestionsSettings();
        refreshList();
    }

    private void showBlockedContacts() {
        Intent intent = new Intent(this, BlockedContactsActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.open_next, R.anim.close_main);
    }

    private void showStatusMessages() {
        Intent intent = new Intent(this, StatusMessagesActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.open_next, R.anim.close_main);
    }

    private void editEmail() {
        Intent intent = new Intent(this, EditSettingsValueActivity.class);
        // Passes the enum's ordinal, a numbering separate from this class's mode constants, so
        // reordering SettingsItemType changes the number sent. The current stored email goes along
        // as "value".
        intent.putExtra("mode", SettingsItemType.EMAIL.ordinal());
        intent.putExtra("value", UserSettings.getInstance().getEmail());
        startActivity(intent);
        overridePendingTransition(R.anim.open_next, R.anim.close_main);
    }

    private void editUsername() {
        Intent intent = new Intent(this, EditSettingsValueActivity.class);
        // Same scheme as editEmail, with the USERNAME ordinal and the stored username.
        intent.putExtra("mode", SettingsItemType.USERNAME.ordinal());
        intent.putExtra("value", UserSettings.getInstance().getUserName());
        startActivity(intent);
        overridePendingTransition(R.anim.open_next, R.anim.close_main);
    }

    private void showQuestionsSettings() {
        Intent intent = new Intent(this, SettingsActivity.class);
        intent.putExtra("mode", QUESTIONS_SETTINGS);
        startActivity(intent);
        overridePendingTransition(R.anim.open_next, R.anim.close_main);
    }

    private void showProfileSettings() {
        Intent intent = new Intent(this, SettingsActivity.class);
        intent.putExtra("mode", PROFILE_SETTINGS);
        startActivity(intent);
        overridePendingTransition(R.anim.open_next, R.anim.close_main);
    }

    @Override
    public boolean didReceivedNotification(int id, Object... args) {
        boolean handled = true;
        // When the superclass returns false, this returns true and does nothing. Otherwise 1012
        // rebuilds the list and returns true, and any other id returns false. For example, 1005
        // with the superclass returning true gives false.
        if (super.didReceivedNotification(id, args)) {
            switch (id) {
                case 1012:
                    refreshList();
                    break;
                default:
                    handled = false;
                    break;
            }
        }
        return handled;
    }
}
