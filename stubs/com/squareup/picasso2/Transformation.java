// Stand-in for the Picasso fork's Transformation (com.squareup.picasso2); RequestCreator hands it on to
// upstream Picasso 2.5.2 (com.squareup.picasso.Transformation).
package com.squareup.picasso2;

import android.graphics.Bitmap;

/** Changes a loaded bitmap. A transform that returns a new bitmap recycles the source. */
public interface Transformation {
    Bitmap transform(Bitmap source);

    /** Identifies the transformation in the memory cache key. */
    String key();
}
