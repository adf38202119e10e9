/*
 * Shows one user's photos full screen in a swipeable pager, with a like toggle, a like count and,
 * for the user's own photos, a delete button. onCreate reads the user id and start index from the
 * intent extras, wires the views to an empty adapter and calls loadImages. loadImages fetches the
 * photos off the UI thread, pushes them into the adapter, jumps to the start page and shows that
 * page's like details. Paging fires onPageSelected, which records selectedPosition and refreshes
 * the details. Like and delete act on the pager's current item, write to PhotoManager and then
 * tell the server through WebSocketManager, while taps on a page toggle the action bar and bottom
 * bar together.
 */
package com.calbevex.hookup.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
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
import com.calbevex.hookup.app.UserSettings;
import com.calbevex.hookup.app.db.ContactManager;
import com.calbevex.hookup.app.db.PhotoManager;
import com.calbevex.hookup.models.Photo;
import com.calbevex.hookup.models.PhotoLike;
import com.calbevex.hookup.models.UserContact;
import com.calbevex.hookup.ui.Views.TouchImageView;
import com.calbevex.hookup.util.AppUtilities;
import com.calbevex.hookup.util.NotificationCenter;
import com.calbevex.hookup.util.Utilities;
import com.calbevex.hookup.websocket.WebSocketManager;
import com.squareup.picasso2.Picasso;

import java.util.ArrayList;
import java.util.List;

public class PhotoViewActivity extends BaseActivity implements ViewPager.OnPageChangeListener {
    /**
     * The activity's own photo list. loadData replaces it with a new list, while the adapter keeps
     * the list it was built with and only has the contents copied in by updateList.
     */
    private List<Photo> photos;
    private Long hashedPhone;
    /**
     * True when the shown user is the device's own user; it gates the delete button and the delete
     * dialog.
     */
    private Boolean isMe;
    private ViewPager pager;
    protected FullProfilePicturePagerAdapter adapter;
    private UserContact contact;
    /**
     * Index of the page whose likes are displayed. It starts at 0 and only onPageSelected changes
     * it.
     */
    private int selectedPosition;
    /**
     * Page to open on first load. It is set to -1 once used, so later reloads such as the one
     * after a delete leave the pager where it is.
     */
    Integer currentIndex;
    ImageView expandPhotoImageView;
    ImageView likedPhoto;
    ImageView deletePhotoImageView;
    View downView;
    TextView photoLikes;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Overlay mode lets the pages draw under the action bar, and window features must be
        // requested before any content is set.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        super.onCreate(savedInstanceState);

        Bundle data = getIntent().getExtras();
        if(data != null){
            // Bundle.getLong and getInt return 0 when a key is missing, so a bundle without them
            // opens id 0 at the first page.
            hashedPhone=data.getLong("id");
            currentIndex=data.getInt("index");
        }

        isMe= BeepApplication.isMe(hashedPhone);

        activityView = getLayoutInflater().inflate(R.layout.photo_view_layout, null, false);

        setContentView(activityView);

        pager = (ViewPager)activityView.findViewById(R.id.contact_profile_pictures);

        deletePhotoImageView = (ImageView)activityView.findViewById(R.id.delete_photo);
        likedPhoto = (ImageView)activityView.findViewById(R.id.liked_photo);
        likedPhoto.setClickable(true);
        likedPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                likePhoto();
            }
        });
        deletePhotoImageView.setClickable(true);
        deletePhotoImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(isMe)
                deletePhoto();

            }
        });

        expandPhotoImageView = (ImageView)activityView.findViewById(R.id.expand_photo);
        expandPhotoImageView.setClickable(true);
        // The expand button is hidden in both cases; only the delete button depends on whether the
        // photos are the user's own.
        if(!isMe) {
            expandPhotoImageView.setVisibility(View.GONE);
            deletePhotoImageView.setVisibility(View.GONE);
        } else {
            expandPhotoImageView.setVisibility(View.GONE);
        }

        downView = activityView.findViewById(R.id.gallery_view_bottom_view);

        // Consume touches on the bottom bar so they don't reach the pager
        downView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        photoLikes = (TextView)activityView.findViewById(R.id.total_likes);
        photos = new ArrayList<Photo>();
        adapter = new FullProfilePicturePagerAdapter(this,photos);
        pager.setAdapter(adapter);
        pager.setOnPageChangeListener(this);
        // Keeps one page on each side of the current one built, so neighbouring photos start
        // loading before a swipe.
        pager.setOffscreenPageLimit(1);

        // The title is the contact name passed by the caller, with a fixed label as the fallback.
        if(data!=null&&data.getString("from_contact")!=null){
            getSupportActionBar().setTitle(data.getString("from_contact"));
        } else {
            getSupportActionBar().setTitle("Profile");

        }
        NotificationCenter.getInstance().addObserver(this, 1018);

        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.overlay_transparent));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        // The adapter is still empty here; loadImages fills it asynchronously.
        loadImages();
    }

    /**
     * Toggles the current photo's like for the device user. The new state is the opposite of the
     * photo's own liked flag: null or 0 becomes 1, and 1 becomes 0. A missing like row is first
     * created and saved as liked, then updated to the toggled value, so the stored row and the
     * photo end with the same value before the server is told. An empty list makes photos.get
     * throw, and that exception is caught and logged.
     */
    private void likePhoto() {
        try{
            Photo photo = this.photos.get(pager.getCurrentItem());
            if(photo!=null&&photo.getImageFileId()!=null){
                PhotoLike like = PhotoManager.getInstance().getPhotoLike(UserSettings.getInstance().getHashedPhone(), photo.getImageFileId());
                if(like==null){
                    like = new PhotoLike();
                    like.setTimestamp(AppUtilities.currentTime());
                    like.setPhotoFileId(photo.getImageFileId());
                    like.setHashedPhone(UserSettings.getInstance().getHashedPhone());
                    like.setMine(1);
                    like.setOut(1);
                    like.setSent(0);
                    like.setLiked(1);
                    PhotoManager.getInstance().savePhotoLike(like);
                }

                boolean setLike = photo.getLiked()==null||photo.getLiked()!=1;
                like.setLiked(setLike ? 1:0);
                PhotoManager.getInstance().updatePhotoLike(like);
                photo.setLiked(setLike?1:0);
                PhotoManager.getInstance().updatePhoto(photo);
                WebSocketManager.getInstance().likePhoto(photo.getImageFileId(), setLike);
                // Redraws the heart icon and like count for the page shown.
                setSelectedPhotoDetails();
            }
        }catch (Exception e){
            logError(e);
        }
    }

    /**
     * Asks for confirmation, then marks the current photo as deleted, saves it and tells the
     * server its file id. It then reloads the list so the page disappears.
     */
    private void deletePhoto(){

        if(isMe){
            AlertDialog.Builder deleteDialog = new AlertDialog.Builder(this)
                    .setMessage("Are you sure you want to delete this photo?");

            deleteDialog.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Does nothing if the pager's index is past the end of the list, as with an
                    // empty list.
                    if(pager.getCurrentItem()<photos.size()){
                        Photo toDelete = photos.get((pager.getCurrentItem()));
                        if(toDelete!=null){
                            toDelete.setDeleted(1);
                            PhotoManager.getInstance().updatePhoto(toDelete);
                            WebSocketManager.getInstance().deletePhoto(toDelete.getImageFileId());
                            Utilities.RunOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    loadImages();
                                }
                            });
                        }
                    }

                }
            });
            deleteDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            AlertDialog alert = deleteDialog.create();
            alert.setCanceledOnTouchOutside(true);
            alert.show();
        }


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()){
            case android.R.id.home:
                // The up arrow behaves like the back button.
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }




    /**
     * Records the last gesture in taps (1 for single, 2 for double) for the adapter's touch
     * listener to read and reset. onDown must return true, or the detector receives none of the
     * later events it needs to recognise taps.
     */
    static class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        public int taps=0;

        @Override
        public boolean onDoubleTap(MotionEvent e){
            BaseActivity.Log("Tap", "DOUBLE TAPPED");
            taps=2;
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e){
            BaseActivity.Log("Tap", "SINGLE TAPPED");
            taps=1;
            return false;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }
    }


    /**
     * Builds one inflated page per photo and hands the page view itself back to the pager as that
     * page's key object.
     */
    public static class FullProfilePicturePagerAdapter extends PagerAdapter implements  View.OnClickListener {
        private static final String TAG = "MyImageAdapter";
        private final Context context;
        private List<Photo> items;
        MyGestureDetector detector = new MyGestureDetector();
        private GestureDetector gestureDetector;
        View.OnTouchListener gestureListener;
        int oldTap = 0;
        /**
         * One scale type is shared by every page, so a double tap on one page changes the value
         * used for all of them.
         */
        ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;

        public FullProfilePicturePagerAdapter(final Context context, List<Photo> items) {
            this.context = context;
            this.items = items;
            gestureDetector = new GestureDetector(context, detector);
            // Routes each touch through the detector. When the detector does not consume the
            // event, a recorded single tap toggles the bars, and a double tap flips the shared
            // scale type between CENTER_CROP and CENTER_INSIDE on the touched view. The listener
            // returns true so it keeps receiving the whole touch stream.
            gestureListener = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    boolean result = gestureDetector.onTouchEvent(event);

                    if (!result) {
                        // single tap toggles the bars, double tap toggles the scale type
                        if(detector.taps==1) {
                            if(context instanceof PhotoViewActivity) {
                                ((PhotoViewActivity)context).toggleTopBar();
                            }
                        }else if(detector.taps==2) {
                            if(scaleType == ImageView.ScaleType.CENTER_CROP)
                                scaleType = ImageView.ScaleType.CENTER_INSIDE ;
                            else
                                scaleType = ImageView.ScaleType.CENTER_CROP;

                            ImageView imageView = ((ImageView) v);
                            imageView.setScaleType(scaleType);
                            notifyDataSetChanged();
                        }
                        // Clearing taps after each handled event makes sure a tap is acted on only
                        // once.
                        detector.taps = 0;
                    }
                    return true;
                }
            };
        }

        /**
         * Replaces the contents of the list held since construction instead of swapping the
         * reference, then tells the pager the data changed. A null argument leaves the list empty.
         */
        public void updateList(List<Photo> updatedList){
            items.clear();
            if(updatedList!=null)
                items.addAll(updatedList);
            notifyDataSetChanged();

        }


        @Override
        public int getCount() {
            return items.size();
        }



        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself, so reference identity is the match.
            return view == (View)object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Loads from the server's full-size photo URI when the photo has a file id, and
            // otherwise from its temporary file name parsed as a URI. With neither, the page stays
            // blank.
            Photo photo = items.get(position);
            // The view is inflated without a parent and added to the container below, because the
            // pager expects the returned key's view to be in the container.
            final View layout = LayoutInflater.from(context).inflate(R.layout.photo_gallery_item,null);
            final TouchImageView photoImageView = (TouchImageView)layout.findViewById(R.id.page_image);
           if(photo!=null){
               if(!TextUtils.isEmpty(photo.getImageFileId())){
                   Picasso.with(BeepApplication.applicationContext)
                           .load(AppUtilities.getProfileBackgroundFullPhotoUri(photo.getImageFileId()))
                           .into(photoImageView);
               } else if(!TextUtils.isEmpty(photo.getTempFileName())) {
                   Picasso.with(BeepApplication.applicationContext)
                           .load(Uri.parse(photo.getTempFileName()))
                           .into(photoImageView);
               }
           }

            // TouchImageView zooms on its own touches and turns a single tap into a click.
            if (context != null && context instanceof PhotoViewActivity) {
                photoImageView.setOnClickListener(this);
            }
            ((ViewPager)container).addView(layout);
            return layout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            Log.d(TAG, String.format("destroyItem(container, %d, %s", position, object.toString()));
            View view = (View)object;
            ((ViewPager)container).removeView(view);
        }

        /**
         * Receives the single-tap click from the TouchImageView and toggles the bars.
         */
        @Override
        public void onClick(View view) {
            if (context != null && context instanceof PhotoViewActivity) {
                ((PhotoViewActivity)context).toggleTopBar();
            }
        }
    }


    /**
     * Runs on the background thread. For another user it looks up the contact, and for the owner
     * it sets isMe. It then replaces photos, using an empty list in place of null. Without a
     * hashedPhone nothing changes.
     */
    private void loadData() {
        if(hashedPhone!=null){
            if(!BeepApplication.isMe(hashedPhone)){
                contact = ContactManager.getInstance().findByHashedPhone(hashedPhone);
            }else{
                isMe = true;
            }
            photos = PhotoManager.getInstance().getUserPhotos(hashedPhone);
            if(photos==null) photos = new ArrayList<Photo>();
        }
    }

    /**
     * Loads on a worker thread. On the UI thread it fills the adapter before moving the pager,
     * because ViewPager clamps setCurrentItem to the adapter's count.
     */
    private void loadImages(){
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                loadData();
                return null;
            }
            @Override
            protected void onPostExecute(Void aVoid) {
                if (adapter != null) {
                    adapter.updateList(photos);
                }
                if(currentIndex!=null&&currentIndex>=0){
                    try {
                        pager.setCurrentItem(currentIndex, false);
                        currentIndex=-1;
                    }catch (Exception e){
                        logError(e);
                    }
                }
                // The page already current gets no onPageSelected, so its likes are shown here.
                setSelectedPhotoDetails();
            }
        }.execute();
    }

    /**
     * Switching on the action bar's state keeps both bars in step. INVISIBLE keeps the bottom
     * bar's space in the layout.
     */
    public void toggleTopBar(){
        if(getSupportActionBar().isShowing())
        {
            hideActionBar();
            downView.setVisibility(View.INVISIBLE);
        }
        else{
            showActionBar();
            downView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the selected photo's liked icon and like count, then asks the server for fresh details
     * of that photo. An out-of-range position, as with an empty list, just shows 0 Likes.
     */
    public void setSelectedPhotoDetails() {
        if(photos!=null&&  selectedPosition>=0 && selectedPosition<photos.size()) {

            Photo photo = photos.get(selectedPosition);
            photoLikes.setText(photo.getTotalLikes()+" Likes");

           if(photo.getLiked()!=null&&photo.getLiked()==1){
               likedPhoto.setImageResource(R.drawable.liked);
           } else {
               likedPhoto.setImageResource(R.drawable.like);
           }


            // The local like count replaces the total set above. For example, 1 gives "1 Like",
            // while 0 and 3 give "0 Likes" and "3 Likes".
            Long likes = PhotoManager.getInstance().getPhotoLikesCount(photo.getImageFileId());
            photoLikes.setText(likes+" Like" +(likes==1?"":"s"));

            WebSocketManager.getInstance().requestPhotoDetails(photo.getImageFileId());
        } else {
            photoLikes.setText("0 Likes");
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // The position is stored first because setSelectedPhotoDetails reads selectedPosition.
        selectedPosition=position;
        setSelectedPhotoDetails();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
