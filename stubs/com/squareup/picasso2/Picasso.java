// Stand-in for the Picasso fork's Picasso (com.squareup.picasso2): hands every request on to upstream
// Picasso 2.5.2 (com.squareup.picasso.Picasso), which loads, caches and decodes the images.
package com.squareup.picasso2;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class Picasso {

    /** Told about every image that failed to load through a Picasso made with it. */
    public interface Listener {
        void onImageLoadFailed(Picasso picasso, Uri uri, Exception exception);
    }

    /** Where a loaded image came from. */
    public enum LoadedFrom {
        MEMORY, DISK, NETWORK;

        static LoadedFrom of(com.squareup.picasso.Picasso.LoadedFrom from) {
            return from == null ? null : valueOf(from.name());
        }
    }

    private static Picasso singleton;
    private static final Map<Listener, Picasso> withListener = new HashMap<Listener, Picasso>();

    final com.squareup.picasso.Picasso upstream;

    private Picasso(com.squareup.picasso.Picasso upstream) {
        this.upstream = upstream;
    }

    private Picasso(Context context, final Listener listener) {
        this.upstream = new com.squareup.picasso.Picasso.Builder(context.getApplicationContext())
                .listener(new com.squareup.picasso.Picasso.Listener() {
                    @Override
                    public void onImageLoadFailed(com.squareup.picasso.Picasso picasso, Uri uri, Exception exception) {
                        listener.onImageLoadFailed(Picasso.this, uri, exception);
                    }
                }).build();
    }

    /** The shared instance. */
    public static synchronized Picasso with(Context context) {
        if (singleton == null) {
            singleton = new Picasso(com.squareup.picasso.Picasso.with(context));
        }
        return singleton;
    }

    /** An instance whose failures go to the listener; one per listener. */
    public static synchronized Picasso with(Context context, Listener listener) {
        Picasso picasso = withListener.get(listener);
        if (picasso == null) {
            picasso = new Picasso(context, listener);
            withListener.put(listener, picasso);
        }
        return picasso;
    }

    public RequestCreator load(Uri uri) {
        return new RequestCreator(upstream.load(uri), uri);
    }

    public RequestCreator load(int resourceId) {
        return new RequestCreator(upstream.load(resourceId), null);
    }

    public RequestCreator load(File file) {
        return new RequestCreator(upstream.load(file), file == null ? null : Uri.fromFile(file));
    }
}
