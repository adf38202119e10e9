package com.calbevex.hookup.util;

import android.content.Context;
import android.view.OrientationEventListener;

/**
 * Orientation listener of the chat screen's camera. The screen only creates it and never enables
 * it, so orientation changes are not used.
 */
public class CameraOrientationListener extends OrientationEventListener {

    public CameraOrientationListener(Context context) {
        super(context);
    }

    @Override
    public void onOrientationChanged(int orientation) {
    }
}
