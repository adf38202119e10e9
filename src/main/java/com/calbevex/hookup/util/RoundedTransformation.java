package com.calbevex.hookup.util;

import android.graphics.Bitmap;

import com.squareup.picasso2.Transformation;

/**
 * Crops the image to a centred square and masks it to a circle, for avatars.
 */
public class RoundedTransformation implements Transformation {

    @Override
    public Bitmap transform(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap squared = Bitmap.createBitmap(source, (source.getWidth() - size) / 2,
                (source.getHeight() - size) / 2, size, size);
        Bitmap result = AppUtilities.getRoundedCornerBitmap(squared, size / 2);
        if (squared != source) {
            squared.recycle();
        }
        // Picasso expects the input to be recycled when a new bitmap is returned.
        source.recycle();
        return result;
    }

    @Override
    public String key() {
        return "circle";
    }
}
