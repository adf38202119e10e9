/*
 * Shows the image at the launching intent's data URI full screen with no title bar, loading it
 * with Picasso and hiding the progress spinner once the load succeeds.
 */
package com.calbevex.hookup.activities;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.calbevex.hookup.R;
import com.calbevex.hookup.app.BeepApplication;
import com.squareup.picasso2.Callback;
import com.squareup.picasso2.Picasso;

public class PhotoActivity extends Activity {
    ImageView photoView;
    private ProgressBar progress;
    private Uri uri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, so these calls come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        uri = getIntent().getData();

        setContentView(R.layout.activity_photo);

        photoView = (ImageView) findViewById(R.id.photo);
        progress = (ProgressBar) findViewById(R.id.progress);

        Picasso.with(BeepApplication.applicationContext)
                .load(uri).into(photoView, new Callback.EmptyCallback() {
            @Override
            public void onErrorWithUri(Uri uri) {

            }

            @Override
            public void onSuccessWithUri(Uri uri) {
                progress.setVisibility(View.GONE);
            }
        });
    }
}
