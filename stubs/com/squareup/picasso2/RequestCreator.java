// Stand-in for the Picasso fork's RequestCreator (com.squareup.picasso2): wraps upstream Picasso 2.5.2's
// RequestCreator and calls the fork's Callback and Target with the image Uri.
package com.squareup.picasso2;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import java.util.HashSet;
import java.util.Set;

/**
 * Wraps one upstream RequestCreator. The builder calls forward to it, and each into() adapts the
 * fork's Callback or Target by adding the request's Uri, which is null for resource loads.
 * pendingTargets keeps each forwarding Target until its load succeeds or fails.
 */
public class RequestCreator {

    /** Upstream holds targets weakly; these stay reachable until their load ends. */
    private static final Set<Object> pendingTargets = new HashSet<Object>();

    private final com.squareup.picasso.RequestCreator upstream;
    private final Uri uri;

    RequestCreator(com.squareup.picasso.RequestCreator upstream, Uri uri) {
        this.upstream = upstream;
        this.uri = uri;
    }

    public RequestCreator placeholder(int placeholderResId) {
        upstream.placeholder(placeholderResId);
        return this;
    }

    public RequestCreator resize(int targetWidth, int targetHeight) {
        upstream.resize(targetWidth, targetHeight);
        return this;
    }

    public RequestCreator centerCrop() {
        upstream.centerCrop();
        return this;
    }

    public RequestCreator transform(final Transformation transformation) {
        upstream.transform(new com.squareup.picasso.Transformation() {
            @Override
            public Bitmap transform(Bitmap source) {
                return transformation.transform(source);
            }

            @Override
            public String key() {
                return transformation.key();
            }
        });
        return this;
    }

    public void into(ImageView target) {
        upstream.into(target);
    }

    public void into(ImageView target, final Callback callback) {
        upstream.into(target, new com.squareup.picasso.Callback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
                callback.onSuccessWithUri(uri);
            }

            @Override
            public void onError() {
                callback.onError();
                callback.onErrorWithUri(uri);
            }
        });
    }

    /** Each call gets its own upstream target, so loads into one shared Target do not cancel each other. */
    public void into(final Target target) {
        com.squareup.picasso.Target forward = new com.squareup.picasso.Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, com.squareup.picasso.Picasso.LoadedFrom from) {
                release(this);
                target.onBitmapLoaded(bitmap, Picasso.LoadedFrom.of(from), uri);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                release(this);
                target.onBitmapFailed(errorDrawable, uri);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                target.onPrepareLoad(placeHolderDrawable, uri);
            }
        };
        synchronized (pendingTargets) {
            pendingTargets.add(forward);
        }
        upstream.into(forward);
    }

    private static void release(Object forward) {
        synchronized (pendingTargets) {
            pendingTargets.remove(forward);
        }
    }
}
