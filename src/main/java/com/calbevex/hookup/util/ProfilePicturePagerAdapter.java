/*
 * Feeds a ViewPager with one centre-cropped ImageView per photo. Each image is loaded through
 * Picasso from the server's profile-background Uri when the photo has a file id, else from its
 * temp file name parsed as a Uri, and the page is left blank when it has neither. updateList
 * replaces the copied list, and every page is rebuilt because getItemPosition reports
 * POSITION_NONE. The hosting context decides which photo viewer a tap opens, and a MainActivity
 * host is also told to hide its no-photos state once the list has at least one photo.
 */
package com.calbevex.hookup.util;

import android.content.Context;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calbevex.hookup.activities.BaseProfileActivity;
import com.calbevex.hookup.activities.MainActivity;
import com.calbevex.hookup.app.BeepApplication;
import com.calbevex.hookup.models.Photo;
import com.squareup.picasso2.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of a profile's photos. A page shows the uploaded file, or the local temp file while the
 * upload is pending. Tapping a page opens the photo viewer at that index.
 */
public class ProfilePicturePagerAdapter extends PagerAdapter {
    private final Context context;
    /**
     * Starts empty so getCount is 0 before updateList runs; it is replaced wholesale, never
     * changed in place.
     */
    private List<Photo> items = new ArrayList<Photo>();

    public ProfilePicturePagerAdapter(Context context, List<Photo> photos) {
        this.context = context;
        updateList(photos);
    }

    public ProfilePicturePagerAdapter(Context context) {
        this(context, null);
    }

    /**
     * Keeps a copy, so the caller may pass the same list again later. Null empties the pager.
     */
    public void updateList(List<Photo> photos) {
        items = photos != null ? new ArrayList<Photo>(photos) : new ArrayList<Photo>();
        // The MainActivity callback fires only for a non-empty list; an empty or null list leaves
        // the host's no-photos state as it was.
        notifyDataSetChanged();
        if (context instanceof MainActivity && items.size() > 0) {
            ((MainActivity) context).shouldHideNoPhotos();
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // Pages are rebuilt after every updateList.
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are the ImageViews themselves, so the key that instantiateItem returns is compared
        // by identity.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // A null entry in the list still gets a page, blank but clickable.
        Photo photo = items.get(position);
        if (photo != null) {
            // A file id wins over a temp file name, so once an upload has an id the server copy is
            // shown instead of the local file.
            if (!TextUtils.isEmpty(photo.getImageFileId())) {
                Picasso.with(BeepApplication.applicationContext)
                        .load(AppUtilities.getProfileBackgroundPhotoUri(photo.getImageFileId()))
                        .into(imageView);
            } else if (!TextUtils.isEmpty(photo.getTempFileName())) {
                Picasso.with(BeepApplication.applicationContext)
                        .load(Uri.parse(photo.getTempFileName()))
                        .into(imageView);
            }
        }
        // position is captured when the page is built, and a host that is neither of the two
        // activities ignores the tap.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (context instanceof MainActivity) {
                    ((MainActivity) context).showProfileSlide(position);
                } else if (context instanceof BaseProfileActivity) {
                    ((BaseProfileActivity) context).showPhotoSlide(position);
                }
            }
        });
        // The view is added to the container before it is returned; destroyItem later removes this
        // same object.
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
