package com.squareup.picasso2;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

/**
 * Every method also receives the image Uri. onPrepareLoad runs before onBitmapLoaded or
 * onBitmapFailed.
 */
public interface Target {
    /**
     * Callback when a Bitmap has been loaded.
     */
    void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from, Uri uri);

    /**
     * Callback indicating the image could not be successfully loaded.
     */
    void onBitmapFailed(Drawable errorDrawable, Uri uri);

    /**
     * Callback invoked before the image is loaded.
     */
    void onPrepareLoad(Drawable placeHolderDrawable, Uri uri);
}
