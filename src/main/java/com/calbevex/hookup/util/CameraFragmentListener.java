/*
 * Callback for returning a captured Bitmap or signalling a camera failure.
 */
package com.calbevex.hookup.util;

import android.graphics.Bitmap;

public interface CameraFragmentListener {
    public void onPictureTaken(Bitmap result);

    public void onCameraError();
}
