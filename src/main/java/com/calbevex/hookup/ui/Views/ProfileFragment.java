/*
 * Shows the signed-in user's profile as one list: a header with name, gender, contact counts, a
 * round profile picture and a pager of cover photos, followed by notification rows. loadProfile
 * reads photos and notifications on a background thread into the shared photos and notifications
 * fields. It then refreshes the header from UserSettings on the UI thread and hands both lists to
 * their adapters. Loads start when the fragment becomes visible, when NotificationCenter posts id
 * 1005, and from refreshPictures. Pull-to-refresh only sends WebSocketManager requests and stops
 * its spinner when a later load finishes. Menu choices and header taps hand off to MainActivity.
 */
package com.calbevex.hookup.ui.Views;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.internal.view.SupportMenuItem;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calbevex.hookup.R;
import com.calbevex.hookup.activities.MainActivity;
import com.calbevex.hookup.app.BeepApplication;
import com.calbevex.hookup.app.LocaleController;
import com.calbevex.hookup.app.UserSettings;
import com.calbevex.hookup.app.db.DatabaseManager;
import com.calbevex.hookup.app.db.PhotoManager;
import com.calbevex.hookup.models.ContactFriend;
import com.calbevex.hookup.models.Photo;
import com.calbevex.hookup.ui.BaseFragment;
import com.calbevex.hookup.util.AppUtilities;
import com.calbevex.hookup.util.BaseListAdapter;
import com.calbevex.hookup.util.BaseListItem;
import com.calbevex.hookup.util.NotificationCenter;
import com.calbevex.hookup.util.ProfilePicturePagerAdapter;
import com.calbevex.hookup.util.RoundedTransformation;
import com.calbevex.hookup.util.Utilities;
import com.calbevex.hookup.websocket.WebSocketManager;
import com.squareup.picasso2.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Keeps one inflated view in fragmentView across onCreateView calls. The background load writes
 * photos and notifications, and the UI thread reads them.
 */
public class ProfileFragment extends BaseFragment {

    private static final String TAG = "ProfileFragment";

    /**
     * Item ids for the options submenu, which itself uses id 1. onOptionsItemSelected switches on
     * these ids and passes any other id to the base class.
     */
    private static final int ADD_PHOTO_MENU = 11;
    private static final int PROILE_PICTURE_MENU = 13;
    private static final int SHARE_PROFILE_MENU = 15;

    private static final int PROFILE_SETTINGS = 17;

    /**
     * Created in onCreateView from photos read on the UI thread; each finished load replaces its
     * list through updateList.
     */
    private ProfilePicturePagerAdapter adapter;
    private ViewPager pager;

    private TextView profileNameTextView;
    private TextView profileGenderTextView;
    private TextView profileContactsCountTextView;

    private ImageView questionButtonImageView;

    private ImageView profileImageView;

    private boolean loaded;

    /**
     * After loadData runs this is never null, because a null result becomes an empty list;
     * onCreateView may still assign null from its own direct read.
     */
    private List<Photo> photos;

    /**
     * Starts with an empty list; the rows it shows are the notifications list copied in by
     * loadProfile's post step.
     */
    private BaseListAdapter<BaseListItem> notificationsListAdapter;
    List<BaseListItem> notifications;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log(TAG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();
        Log(TAG, "activity resumed");

        if (fragmentView == null) {
            Log(TAG, "fragment view is null");
        }

    }

    private boolean profileLoaded;
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Loads the first time the fragment becomes visible. While the app's reload flag is set or
        // no photos are held, it also loads on any hint change, even a hidden one: a hint of false
        // with an empty photos list still loads. profileLoaded is set after every load that this
        // method starts.
        if ((isVisibleToUser && !profileLoaded) || BeepApplication.shouldReloadProfile || photos == null || photos.size() == 0) {
            loadProfile();
            profileLoaded = true;
        }
    }

    private boolean loadQueued;
    public void loadProfile() {
        // loadQueued stops a second load from being queued behind one that has not started reading
        // yet. It is cleared as that load starts, so a later call, which may bring newer data,
        // loads again.
        if (!loadQueued) {

            loadQueued = true;
            // doInBackground runs on a worker thread and onPostExecute on the main thread, so
            // loadData must not touch views.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    loadQueued = false;
                    loadData();
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    Utilities.RunOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            // The header is refreshed from UserSettings before the lists. Each
                            // view and adapter is null-checked because a load can finish before
                            // onCreateView has built them.
                            updateProfile();
                            if (adapter != null && photos != null)
                                adapter.updateList(photos);
                            if (notificationsListAdapter != null && notifications != null)
                                notificationsListAdapter.updateList(notifications);
                            if (progressBar != null)
                                progressBar.setVisibility(View.GONE);

                            if (photos != null && photos.size() != 0) {
                                Log(TAG, "Yes photo: " + photos.size());
                                Log(TAG, "File:" + photos.get(0).getImageFileId());
                                Log(TAG, "File:" + photos.get(0).getTempFileName());
                                if (adapter != null)
                                    adapter.updateList(photos);
                            } else {
                                Log(TAG, "No photo");
                            }

                            // Stops the spinner that a pull started. This runs after every load,
                            // including loads that no pull started.
                            if (mPullToRefreshLayout != null)
                                mPullToRefreshLayout.setRefreshComplete();
                        }
                    });
                }
            }.execute();
        }
    }

    /**
     * If a read throws, the error is logged and the field keeps its previous list. A null result
     * is replaced with an empty list, so later size and updateList calls need no null case.
     */
    private void loadData() {
        try {
            photos = PhotoManager.getInstance().getUserPhotos(UserSettings.getInstance().getHashedPhone());
        } catch (Exception e) {
            AppUtilities.logError(e);
        }

        if (photos == null)
            photos = new ArrayList<>();


        try {
            // This replaces the notifications field with a new list. The click handler below
            // indexes the adapter's rows, which change only when onPostExecute copies this list.
            notifications = DatabaseManager.getInstance().getProfileNotifications();
        } catch (Exception e) {
            // Only the message is logged here, unlike the photo read above, which goes through
            // AppUtilities.logError.
            Log(TAG, e.getMessage());
        }

        if (notifications == null)
            notifications = new ArrayList<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subscribes to id 1005, which didReceivedNotification turns into a reload.
        NotificationCenter.getInstance().addObserver(this, 1005);
        // Without this, the fragment's onCreateOptionsMenu is not called.
        setHasOptionsMenu(true);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops items the activity or other fragments added, so only this submenu
        // shows while the profile is up.
        menu.clear();

        mainMenu = menu;

        SubMenu subMenu = menu.addSubMenu(Menu.NONE, 1, 0, LocaleController.getString("Options", R.string.options))
                .setIcon(R.drawable.options);
        ((SupportMenuItem) subMenu.getItem()).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        subMenu.add(Menu.NONE, ADD_PHOTO_MENU, 0, LocaleController.getString("Add Cover Photo", R.string.add_photo)).setIcon(R.drawable.add_photo);
        subMenu.add(Menu.NONE, PROILE_PICTURE_MENU, 0, LocaleController.getString("Profile Picture", R.string.profile_picture)).setIcon(R.drawable.add_profile_pic);

        subMenu.add(Menu.NONE, PROFILE_SETTINGS, 0, LocaleController.getString("Settings", R.string.action_settings)).setIcon(R.drawable.settings);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // true marks the item as handled; only the default branch asks the base class instead.
        boolean result = true;
        switch (item.getItemId()) {

            case ADD_PHOTO_MENU: {
                // The dialog reports the tapped index, so 0 means Camera and 1 means Gallery,
                // following this array's order.
                CharSequence phptoOptions[] = new CharSequence[] {"Camera", "Gallery"};

                AlertDialog.Builder photoBuilder = new AlertDialog.Builder(parentActivity);
                photoBuilder.setTitle("Add Cover Photo");
                photoBuilder.setItems(phptoOptions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                if (parentActivity != null && parentActivity instanceof MainActivity) {
                                    ((MainActivity) parentActivity).onAddPhotoCameraClicked();
                                }
                                break;
                            case 1:
                                if (parentActivity != null && parentActivity instanceof MainActivity) {
                                    ((MainActivity) parentActivity).onAddPhotoClicked();
                                }
                                break;

                        }
                    }
                });
                photoBuilder.show();
                break;
            }

            case PROILE_PICTURE_MENU:

                CharSequence profileOptions[] = new CharSequence[] {"Camera", "Gallery"};
                AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
                builder.setTitle("Profile Picture");
                builder.setItems(profileOptions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case 0:
                                if (parentActivity != null && parentActivity instanceof MainActivity) {
                                    // The camera choice for the profile picture is posted to the
                                    // UI thread; the other choices call MainActivity directly from
                                    // the click.
                                    Utilities.RunOnUIThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ((MainActivity) parentActivity).onProfilePictureCameraClicked();
                                        }
                                    });
                                }
                                break;
                            case 1:
                                if (parentActivity != null && parentActivity instanceof MainActivity) {
                                    ((MainActivity) parentActivity).onProfilePictureClicked();
                                }
                                break;
                        }

                    }
                });
                builder.show();
                break;

            case PROFILE_SETTINGS:
                if (parentActivity != null && parentActivity instanceof MainActivity)
                    ((MainActivity) parentActivity).showSettings();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;

        }

        return result;

    }

    private ProgressBar progressBar;
    ListView listView;
    ViewGroup profileHeaderView;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built only once. Later calls reuse it and only detach it from its previous
        // parent, because a View can have one parent and adding it elsewhere would throw
        // IllegalStateException.
        if (fragmentView == null) {

            fragmentView = inflater.inflate(R.layout.profile_layout_scroll_new, container, false);

            progressBar = (ProgressBar) fragmentView.findViewById(R.id.progress);

            listView = (ListView) fragmentView.findViewById(R.id.profile_notifications_list);
            // Inflated with no parent; it gets AbsListView.LayoutParams further down so the
            // ListView can host it as a header.
            profileHeaderView = (ViewGroup) inflater.inflate(R.layout.profile_header_layout, null, false);

            pager = (ViewPager) profileHeaderView.findViewById(R.id.profile_pictures);
            profileImageView = (ImageView) profileHeaderView.findViewById(R.id.profile_picture);
            profileNameTextView = (TextView) profileHeaderView.findViewById(R.id.profile_username);
            profileGenderTextView = (TextView) profileHeaderView.findViewById(R.id.profile_gender);
            profileContactsCountTextView = (TextView) profileHeaderView.findViewById(R.id.profile_usercontacts);
            questionButtonImageView = (ImageView) profileHeaderView.findViewById(R.id.questions_button);

            // Shows the raw gender value; after the first load, updateProfile replaces it with the
            // formatted gender in bold.
            profileNameTextView.setText(Html.fromHtml(UserSettings.getInstance().formattedName()));
            profileGenderTextView.setText(Html.fromHtml(UserSettings.getInstance().getGender()));
            profileContactsCountTextView.setText(UserSettings.getInstance().getTotalContacts() + " contacts, " + UserSettings.getInstance().getContactsOnBeep() + " on Beep");

            questionButtonImageView.setImageBitmap(AppUtilities.getRoundedCornerBitmap(R.drawable.questions_icon, 0));
            questionButtonImageView.setClickable(true);
            questionButtonImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showQuestions();
                }
            });

            // setup at the end inserts this layout into fragmentView. Only listView responds to
            // pulls.
            mPullToRefreshLayout = new PullToRefreshLayout(fragmentView.getContext());

            ActionBarPullToRefresh.from(getActivity())
                    .insertLayoutInto((ViewGroup) fragmentView)
                    .theseChildrenArePullable(new View[]{listView})
                    .options(Options.create().build())
                    .listener(new OnRefreshListener() {
                        @Override
                        public void onRefreshStarted(View view) {
                            // Sends six refresh requests. The spinner is not stopped here; it
                            // stays until some loadProfile post step calls setRefreshComplete.
                            WebSocketManager.getInstance().requestUserProfile();
                            WebSocketManager.getInstance().requestHookupsSent();
                            WebSocketManager.getInstance().requestHookupsThroughMe();
                            WebSocketManager.getInstance().requestHookupsToMe();
                            WebSocketManager.getInstance().requestIntroductions();
                            WebSocketManager.getInstance().requestMutualFeelings();

                        }
                    })
                    .setup(mPullToRefreshLayout);


            profileImageView.setClickable(true);
            profileImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onProfilePictureClicked();

                }
            });

            // Read synchronously on the UI thread and, unlike loadData, outside a try block, so an
            // exception here propagates from onCreateView.
            photos = PhotoManager.getInstance().getUserPhotos(UserSettings.getInstance().getHashedPhone());
            adapter = new ProfilePicturePagerAdapter(getActivity(), photos);
            pager.setAdapter(adapter);


            // The adapter starts with its own empty list. loadProfile fills it later through
            // updateList, also when its load started before this view was created.
            if (notifications == null) {
                notifications = new ArrayList<>();
            }
            // Row images depend on the item's class. ContactFriend rows read the "file_id" key,
            // hookup and get-lucky rows read "image", and all of them are cropped to 100 by 100
            // and rounded.
            notificationsListAdapter = new BaseListAdapter<BaseListItem>(parentActivity, new ArrayList<BaseListItem>()) {
                @Override
                public void postRender(BaseViewHolder holder, BaseListItem item, int position) {
                    super.postRender(holder, item, position);

                    if (item instanceof ContactFriend) {
                        // we will use picasso to display the picture
                        String imageFile = null;
                        if (item.getMap() != null)
                            imageFile = item.getMap().stringValueForKey("file_id");
                        if (imageFile != null) {
                            // Only this branch passes BeepApplication.picassoListener to Picasso.
                            Picasso
                                    .with(BeepApplication.applicationContext, BeepApplication.picassoListener)
                                    .load(AppUtilities.profilePictureUri(imageFile))
                                    .placeholder(R.drawable.profile)
                                    .resize(100, 100)
                                    .centerCrop()
                                    .transform(new RoundedTransformation())
                                    .into(holder.imageView);
                        } else {
                            // With no file id, the default profile drawable is loaded through
                            // Picasso, so the image it replaces in the holder's ImageView is
                            // overwritten.
                            Picasso
                                    .with(BeepApplication.applicationContext)
                                    .load(R.drawable.profile)
                                    .into(holder.imageView);
                        }
                    } else if (item instanceof HookupBaseListItem) {
                        String imageFile = null;
                        if (item.getMap() != null)
                            imageFile = item.getMap().stringValueForKey("image");

                        if (imageFile != null) {


                            Picasso
                                    .with(BeepApplication.applicationContext)
                                    .load(AppUtilities.profilePictureUri(imageFile))
                                    .placeholder(R.drawable.profile)
                                    .resize(100, 100)
                                    .centerCrop()
                                    .transform(new RoundedTransformation())
                                    .into(holder.imageView);
                        } else {
                            Picasso
                                    .with(BeepApplication.applicationContext)
                                    .load(R.drawable.profile)
                                    .into(holder.imageView);
                        }

                    } else if (item instanceof GetLuckyBaseListItem) {
                        String imageFile = null;

                        if (item.getMap() != null)
                            imageFile = item.getMap().stringValueForKey("image");

                        Picasso
                                .with(BeepApplication.applicationContext)
                                .load(AppUtilities.profilePictureUri(imageFile))
                                .placeholder(R.drawable.profile)
                                .resize(100, 100)
                                .centerCrop()
                                .transform(new RoundedTransformation())
                                .into(holder.imageView);
                    }

                }
            };
            // The header goes in before setAdapter, which older Android versions require. Passing
            // false makes the header row unselectable.
            listView.addHeaderView(profileHeaderView, null, false);
            listView.setAdapter(notificationsListAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // The click position counts the header row. With one header, a click at
                    // position 1 maps to the adapter's first row.
                    BaseListItem item = (BaseListItem) notificationsListAdapter.getItem(i - listView.getHeaderViewsCount());
                    // Rows whose adapter item is null are ignored. Otherwise the item's type tells
                    // MainActivity which notifications screen to open.
                    if (item != null) {
                        if (parentActivity instanceof MainActivity) {
                            ((MainActivity) parentActivity).showNotifications(item.getItemType());
                        }
                    }
                }
            });

            // Default round image until updateProfile loads the real picture.
            profileImageView.setImageBitmap(AppUtilities.getRoundedCornerBitmap(R.drawable.profile));

            Display display = parentActivity.getWindowManager().getDefaultDisplay();
            int displayHeight;
            // Display.getSize exists from API 13, so older devices use the older getHeight.
            if (Build.VERSION.SDK_INT < 13) {
                displayHeight = display.getHeight();
            } else {
                Point screenSize = new Point();
                display.getSize(screenSize);
                displayHeight = screenSize.y;
            }
            // Header height is three fifths of the screen, divided first: a 1920 pixel screen
            // gives 1920 / 5 = 384, then 384 * 3 = 1152. A 1001 pixel screen gives 200 * 3 = 600
            // because the division truncates.
            profileHeaderView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,  (displayHeight / 5) * 3));


        } else {
            ViewGroup parent = (ViewGroup) fragmentView.getParent();
            if (parent != null) {

                parent.removeView(fragmentView);
            }
        }

        if (photos == null || photos.size() == 0) {
            Log(TAG, "No photos , show text");
        }

        return fragmentView;
    }


    /**
     * Casts without an instanceof check, so parentActivity must be a MainActivity whenever the
     * profile picture is tapped.
     */
    private void onProfilePictureClicked() {
        if (parentActivity != null) {
            ((MainActivity) parentActivity).onProfilePictureClicked();
        }

    }

    /**
     * Same precondition as above: the question button assumes parentActivity is a MainActivity.
     */
    private void showQuestions() {
        if (parentActivity != null)
            ((MainActivity) parentActivity).showQuestions();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        loaded = false;

    }

    @Override
    public boolean didReceivedNotification(int id, Object... args) {
        boolean result = false;
        // The base class handles ids first; if it returns true, this switch is skipped.
        if (super.didReceivedNotification(id, args)) return true;

        switch (id) {

            // A 1005 notification reloads photos, notifications and header, and reports the
            // notification as handled.
            case 1005:
                loadProfile();
                result = true;
                break;

        }

        return result;
    }

    /**
     * Reads every value from UserSettings at call time; loadProfile calls it on the UI thread
     * after each load. Each view is null-checked, so this does nothing visible before
     * onCreateView.
     */
    private void updateProfile() {
        if (profileNameTextView != null) {
            profileNameTextView.setText(Html.fromHtml(UserSettings.getInstance().formattedName()));
        }
        if (profileGenderTextView != null)
            profileGenderTextView.setText(Html.fromHtml("<b>" + UserSettings.getInstance().getFormattedGender() + "</b>"));
        if (profileContactsCountTextView != null)
            profileContactsCountTextView.setText(UserSettings.getInstance().getTotalContacts() + " contacts, " + UserSettings.getInstance().getContactsOnBeep() + " on Beep");


        // Picture sources in order: the stored profile picture id if non-empty, then the temporary
        // picture URI if not null, then the default drawable.
        if (!TextUtils.isEmpty(UserSettings.getInstance().getProfilePicture())) {
            Log(TAG, "Profile picture: " + UserSettings.getInstance().getProfilePicture());
            if (profileImageView != null)
                Picasso
                        .with(BeepApplication.applicationContext)
                        .load(AppUtilities.profilePictureUri(UserSettings.getInstance().getProfilePicture()))
                        .resize(65, 65)
                        .centerCrop()
                        .placeholder(R.drawable.profile)
                        .transform(new RoundedTransformation())
                        .into(profileImageView);
        } else {
            if (UserSettings.getInstance().getTempProfilePic() != null) {
                if (profileImageView != null)
                    Picasso
                        .with(BeepApplication.applicationContext)
                            .load(Uri.parse(UserSettings.getInstance().getTempProfilePic()))
                        .resize(65, 65)
                        .centerCrop()
                        .placeholder(R.drawable.profile)
                        .transform(new RoundedTransformation())
                        .into(profileImageView);



            } else if (profileImageView != null) {
                profileImageView.setImageBitmap(AppUtilities.getRoundedCornerBitmap(R.drawable.profile));
            }
        }


        if (photos == null || photos.size() == 0) {
            Log(TAG, "No photos , show text");
        }
    }

    @Override
    public String getTitle() {
        return "Beep";
    }

    /**
     * Holder for a contact row's name, status and image views.
     */
    public static class ContactView {
        public TextView userNameTextView;
        public TextView statusMessageTextView;
        public ImageView imageView;
    }

    /**
     * Gives the list a fixed height equal to the sum of its rows' measured heights plus the
     * dividers between them. For example, three rows of 100 pixels with a 2 pixel divider give 300
     * + 2 * 2 = 304. When headers exist, ListView.getAdapter returns a wrapper that includes them,
     * so header rows are measured too.
     */
    public void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            // pre-condition
            return;
        }

        Log(TAG, "Fixing list view height");

        int totalHeight = 0;
        // Rows are measured at most the list's current width, so this needs a list that has been
        // laid out. The same view is passed back as convertView on each iteration.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
        View view = null;
        for (int i = 0; i < adapter.getCount(); i++) {
            view = adapter.getView(i, view, listView);
            // Only the first view gets explicit layout params; the adapter may hand the same view
            // back for later rows.
            if (i == 0)
                view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (adapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /**
     * Takes a local file path. It crops to 100 by 100 with no placeholder, while the URI variant
     * below uses 65 by 65 with a placeholder.
     */
    public void setUserProfilePicture(String imageFilePath) {
        if (profileImageView != null) {
            // Posted to the UI thread so callers on any thread can use it.
            Utilities.RunOnUIThread(new Runnable() {
                @Override
                public void run() {
                    Picasso
                            .with(BeepApplication.applicationContext)
                            .load(new File(imageFilePath))
                            .resize(100, 100)
                            .centerCrop()
                            .transform(new RoundedTransformation())
                            .into(profileImageView);
                }
            });

        }
    }


    /**
     * Posted to the UI thread like setUserProfilePicture; uses the same size and placeholder as
     * updateProfile, so the picture matches once a load replaces it.
     */
    public void setUserProfilePictureWithUri(Uri imageUri) {
        if (profileImageView !=null) {
            Utilities.RunOnUIThread(new Runnable() {
                @Override
                public void run() {
                    Picasso
                            .with(BeepApplication.applicationContext)
                            .load(imageUri)
                            .resize(65, 65)
                            .centerCrop()
                            .placeholder(R.drawable.profile)
                            .transform(new RoundedTransformation())
                            .into(profileImageView);
                }
            });
        }


    }

    public void refreshPictures(Photo photo) {
        // Clearing the guard first lets this start a new load even while one is still waiting to
        // run.
        loadQueued = false;
        loadProfile();
    }

    public void hideNoPhotos() {
        Utilities.RunOnUIThread(new Runnable() {
            @Override
            public void run() {
            }
        });

    }
}
