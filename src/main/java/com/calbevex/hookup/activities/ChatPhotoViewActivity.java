/*
 * Shows the photo messages of one chat room as full-screen pages that can be swiped. onCreate
 * reads the sender hash, room id and message id from the intent, builds the pager over an empty
 * list and starts loadImages. Its background task runs loadData to fetch the room's photo messages
 * and find the page of the requested message; back on the UI thread the list is copied into the
 * adapter and the pager jumps to that page. Each page's image view sends touches through a gesture
 * detector whose tap count, kept in one shared MyGestureDetector instance, decides between
 * toggling the action bar with the bottom view and switching the image scale type.
 */
package com.calbevex.hookup.activities;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.calbevex.hookup.R;
import com.calbevex.hookup.app.BeepApplication;
import com.calbevex.hookup.app.db.ChatManager;
import com.calbevex.hookup.app.db.ContactManager;
import com.calbevex.hookup.models.ChatMessage;
import com.calbevex.hookup.models.UserContact;
import com.calbevex.hookup.util.AppUtilities;
import com.squareup.picasso2.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements OnPageChangeListener itself, so page swipes update selectedPosition and the photo
 * details.
 */
public class ChatPhotoViewActivity extends BaseActivity implements ViewPager.OnPageChangeListener {
    protected ChatPhotoPagerAdapter adapter;
    private boolean barIsShowing;
    private UserContact contact;
    /**
     * Page to open once the photos are loaded: null until loadData finds the requested message,
     * and -1 after the pager has jumped there.
     */
    Integer currentIndex;
    ImageView deletePhotoImageView;
    View downView;
    ImageView expandPhotoImageView;
    private Long hashedPhone;
    private Boolean isMe;
    ImageView likedPhoto;
    private Long messageId;
    private ViewPager pager;
    TextView photoLikes;
    /**
     * Starts as the same list instance the adapter holds; loadData replaces it with the room's
     * list, after which updateList copies its items into the adapter's own list.
     */
    private List<ChatMessage> photoMessages;
    private String roomId;
    /**
     * Index of the page whose details are shown; written both by page selection and by the adapter
     * each time it builds a page.
     */
    private int selectedPosition;

    /**
     * Builds one page per photo message, loading the image from the local media file when one
     * exists and otherwise from the chat's full-photo URI. Its scaleType field applies to every
     * page it creates.
     */
    public static class ChatPhotoPagerAdapter extends PagerAdapter implements View.OnClickListener {
        private static final String TAG = "MyImageAdapter";
        /**
         * One listener instance shared by all pages, so its taps field is the hand-off between the
         * detector callbacks and the touch listener below.
         */
        MyGestureDetector detector = new MyGestureDetector();
        private GestureDetector gestureDetector;
        View.OnTouchListener gestureListener;
        private final Context context;
        private List<ChatMessage> items;
        int oldTap = 0;
        /**
         * Scale used for newly built pages; a double tap flips it between CENTER_CROP and
         * CENTER_INSIDE.
         */
        ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;

        public ChatPhotoPagerAdapter(final Context context, List<ChatMessage> photoMessages) {
            this.context = context;
            this.items = photoMessages;
            this.gestureDetector = new GestureDetector(context, this.detector);
            // onDown returns true, so the detector takes part in every gesture. The tap count it
            // records decides what happens on a touch it does not claim: one tap toggles the bars,
            // two taps switch between crop and fit. The count is cleared once acted on.
            this.gestureListener = new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    boolean result = ChatPhotoPagerAdapter.this.gestureDetector.onTouchEvent(event);
                    if (!result) {
                        if (ChatPhotoPagerAdapter.this.detector.taps == 1) {
                            if (context instanceof ChatPhotoViewActivity) {
                                ((ChatPhotoViewActivity) context).toggleTopBar();
                            }
                        } else if (ChatPhotoPagerAdapter.this.detector.taps == 2) {
                            // Flips the shared scale type: a page in CENTER_CROP becomes
                            // CENTER_INSIDE, and the next double tap turns it back to CENTER_CROP.
                            if (ChatPhotoPagerAdapter.this.scaleType == ImageView.ScaleType.CENTER_CROP) {
                                ChatPhotoPagerAdapter.this.scaleType = ImageView.ScaleType.CENTER_INSIDE;
                            } else {
                                ChatPhotoPagerAdapter.this.scaleType = ImageView.ScaleType.CENTER_CROP;
                            }
                            ((ImageView) v).setScaleType(ChatPhotoPagerAdapter.this.scaleType);
                            // The touched view was rescaled directly above; pages built afterwards
                            // read the new scaleType in instantiateItem.
                            ChatPhotoPagerAdapter.this.notifyDataSetChanged();
                        }
                        ChatPhotoPagerAdapter.this.detector.taps = 0;
                    }
                    // Consumes every event, whether or not the detector handled it.
                    return true;
                }
            };
        }

        /**
         * Copies the given list into the adapter's own list instead of keeping the reference, and
         * null leaves the pager empty. clear runs before addAll, so passing the adapter's own list
         * leaves it empty.
         */
        public void updateList(List<ChatMessage> list) {
            this.items.clear();
            if (list != null) {
                this.items.addAll(list);
            }
            notifyDataSetChanged();
        }

        public int getCount() {
            return this.items.size();
        }

        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page layout itself as the key object, so an identity
            // comparison is enough.
            return view == ((View) object);
        }

        public Object instantiateItem(ViewGroup container, int position) {
            ImageView webImageView;
            ChatMessage photo = this.items.get(position);
            // Inflated without a parent; the layout is attached to the pager by addView below.
            View layout = LayoutInflater.from(this.context).inflate(R.layout.photo_gallery_item, null);
            webImageView = (ImageView) layout.findViewById(R.id.page_image);
            webImageView.setScaleType(this.scaleType);
            webImageView.setClickable(true);
            webImageView.setOnClickListener(this);
            webImageView.setOnTouchListener(this.gestureListener);
            // Pages whose message is null or has no content file id stay without an image.
            if (photo != null && !TextUtils.isEmpty(photo.getContentFileId())) {
                // A photo already stored locally is shown from disk; otherwise it is fetched from
                // the full-photo URI with the application's shared download callback.
                if (AppUtilities.mediaFileExists(photo.getContentFileId())) {
                    Picasso.with(BeepApplication.applicationContext)
                            .load(AppUtilities.getMediaFile(photo.getContentFileId()))
                            .into(webImageView);
                } else {
                    Picasso.with(BeepApplication.applicationContext)
                            .load(AppUtilities.getChatFullPhotoUri(photo.getContentFileId()))
                            .into(webImageView, BeepApplication.downloadCallback);
                }
            }
            // Each built page overwrites the activity's selected position and refreshes its
            // details; onPageSelected sets it again when the user changes page.
            if (this.context != null && this.context instanceof ChatPhotoViewActivity) {
                ((ChatPhotoViewActivity) this.context).selectedPosition = position;
                ((ChatPhotoViewActivity) this.context).setSelectedPhotoDetails();
            }
            ((ViewPager) container).addView(layout);
            return layout;
        }

        /**
         * Removes the layout that instantiateItem added and returned as the key for this position.
         */
        public void destroyItem(ViewGroup container, int position, Object object) {
            Log.d(TAG, String.format("destroyItem(container, %d, %s", position, object.toString()));
            ((ViewPager) container).removeView((View) object);
        }

        /**
         * Same effect as a confirmed single tap: shows or hides the bars.
         */
        public void onClick(View v) {
            if (this.context != null && (this.context instanceof ChatPhotoViewActivity)) {
                ((ChatPhotoViewActivity) this.context).toggleTopBar();
            }
        }
    }

    /**
     * Records which tap gesture was recognised in taps for the pager's touch listener to act on;
     * both tap callbacks return false, leaving the decision to that listener.
     */
    static class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        public int taps = 0;

        MyGestureDetector() {
        }

        /**
         * Claiming the down event keeps the detector receiving the rest of the gesture, which it
         * needs to recognise single and double taps.
         */
        public boolean onDown(MotionEvent event) {
            return true;
        }

        public boolean onDoubleTap(MotionEvent event) {
            BaseActivity.Log("Tap", "DOUBLE TAPPED");
            this.taps = 2;
            return false;
        }

        public boolean onSingleTapConfirmed(MotionEvent event) {
            BaseActivity.Log("Tap", "SINGLE TAPPED");
            this.taps = 1;
            return false;
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        try {
            // Overlay mode lets the action bar float over the pager, so hiding it does not resize
            // the photos. Window features must be requested before content is set, and a failure
            // here is only logged.
            requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        } catch (Exception e) {
            logError(e);
        }
        super.onCreate(savedInstanceState);
        // Without extras all three ids stay null; when a bundle exists, getLong turns a missing
        // key into 0.
        Bundle args = getIntent().getExtras();
        if (args != null) {
            this.hashedPhone = args.getLong("id");
            this.roomId = args.getString("room_id");
            this.messageId = args.getLong("msg_id");
        }
        this.isMe = BeepApplication.isMe(this.hashedPhone);
        this.activityView = getLayoutInflater().inflate(R.layout.photo_view_layout, null, false);
        setContentView(this.activityView);

        this.pager = (ViewPager) this.activityView.findViewById(R.id.contact_profile_pictures);
        this.deletePhotoImageView = (ImageView) this.activityView.findViewById(R.id.delete_photo);
        this.likedPhoto = (ImageView) this.activityView.findViewById(R.id.liked_photo);
        this.likedPhoto.setVisibility(View.GONE);
        this.deletePhotoImageView.setVisibility(View.GONE);
        this.expandPhotoImageView = (ImageView) this.activityView.findViewById(R.id.expand_photo);
        this.expandPhotoImageView.setVisibility(View.GONE);
        this.downView = this.activityView.findViewById(R.id.gallery_view_bottom_view);
        // Consumes every touch on the bottom view so touches there go no further.
        this.downView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        this.photoLikes = (TextView) this.activityView.findViewById(R.id.total_likes);
        this.photoLikes.setVisibility(View.GONE);
        // The adapter receives this same list instance; see photoMessages.
        this.photoMessages = new ArrayList();
        this.adapter = new ChatPhotoPagerAdapter(this, this.photoMessages);
        this.pager.setAdapter(this.adapter);
        // The activity itself receives page changes, which update selectedPosition.
        this.pager.setOnPageChangeListener(this);
        getSupportActionBar().setTitle("Chat");
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.overlay_transparent));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        // Fetches the photos off the UI thread and fills the pager when done.
        loadImages();
    }

    private void deletePhoto() {
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Runs on the background thread of loadImages. Without a room id nothing is loaded and the
     * list stays empty. The requested message's position in the room's photo list becomes
     * currentIndex: if its id matches the third photo, currentIndex is 2. With no match it stays
     * null and the pager keeps its first page.
     */
    private void loadData() {
        if (this.roomId != null) {
            // Only someone else's hash is looked up as a contact; the user's own hash just sets
            // isMe.
            if (!BeepApplication.isMe(this.hashedPhone)) {
                this.contact = ContactManager.getInstance().findByHashedPhone(this.hashedPhone);
            } else {
                this.isMe = true;
            }
            if (this.roomId != null) {
                this.photoMessages = ChatManager.getInstance().getRoomPhotoMessages(this.roomId);
                if (this.messageId != null) {
                    int i = 0;
                    while (i < this.photoMessages.size()) {
                        if (this.messageId.equals(this.photoMessages.get(i).getId())) {
                            this.currentIndex = i;
                            break;
                        }
                        i++;
                    }
                }
            }
            // Keeps onPostExecute from receiving null when the manager returns no list.
            if (this.photoMessages == null) {
                this.photoMessages = new ArrayList();
            }
        }
    }

    private void loadImages() {
        // doInBackground runs loadData off the UI thread, and onPostExecute then runs on the UI
        // thread, where the adapter and pager are updated.
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... params) {
                ChatPhotoViewActivity.this.loadData();
                return null;
            }

            protected void onPostExecute(Void result) {
                ChatPhotoViewActivity.this.adapter.updateList(ChatPhotoViewActivity.this.photoMessages);
                if (ChatPhotoViewActivity.this.currentIndex != null && ChatPhotoViewActivity.this.currentIndex >= 0) {
                    try {
                        // Jumps without animation; currentIndex then becomes -1, so the check
                        // above treats the jump as done.
                        ChatPhotoViewActivity.this.pager.setCurrentItem(ChatPhotoViewActivity.this.currentIndex, false);
                        ChatPhotoViewActivity.this.currentIndex = -1;
                    } catch (Exception e) {
                        ChatPhotoViewActivity.this.logError(e);
                    }
                }
            }
        }.execute();
    }

    /**
     * Hides or shows the action bar and the bottom view together, depending on whether the action
     * bar is showing now. INVISIBLE keeps the bottom view's space in the layout.
     */
    public void toggleTopBar() {
        if (getSupportActionBar().isShowing()) {
            hideActionBar();
            this.downView.setVisibility(View.INVISIBLE);
            return;
        }
        showActionBar();
        this.downView.setVisibility(View.VISIBLE);
    }

    public void setSelectedPhotoDetails() {
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Records the visible page and refreshes the photo details.
     */
    public void onPageSelected(int position) {
        this.selectedPosition = position;
        setSelectedPhotoDetails();
    }

    public void onPageScrollStateChanged(int state) {
    }
}
