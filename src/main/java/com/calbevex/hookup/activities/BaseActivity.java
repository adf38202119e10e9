/*
 * Common base for every screen. It registers each screen with NotificationCenter and tracks which
 * instance is in front through the static currentActivity, which is set in onResume and cleared in
 * onPause only if it still points at this instance. The three app-wide notifications are handled
 * by runnables posted to the UI thread, and each runnable acts only if this instance is still in
 * front when it runs. The base also shows a temporary in-app banner inside android.R.id.content,
 * at most one per screen, removed on tap, on pause or after BANNER_DURATION. It also gives
 * subclasses dialog, camera and action-bar helpers.
 */
package com.calbevex.hookup.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calbevex.hookup.R;
import com.calbevex.hookup.app.BeepApplication;
import com.calbevex.hookup.app.Events;
import com.calbevex.hookup.app.db.QuestionManger;
import com.calbevex.hookup.models.Question;
import com.calbevex.hookup.util.AppUtilities;
import com.calbevex.hookup.util.NotificationCenter;
import com.calbevex.hookup.util.Utilities;
import com.squareup.picasso2.Picasso;

import java.io.File;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

/**
 * Base of every screen. It observes the app-wide notifications no screen registers for: 1020
 * (in-app banner), 1004 (app reset, back to the first screen) and 1023 (authentication failed).
 * Only the screen in front acts on them. onDestroy removes this screen from every id.
 */
public class BaseActivity extends AppCompatActivity implements NotificationCenter.NotificationCenterDelegate {

    /**
     * onDestroy unregisters every id in this inclusive range, so the ids subclasses observe (1002,
     * 1008, 1012, 1022 and 1025 among them) are removed without each subclass doing it; an
     * observer added for an id outside the range is not removed here.
     */
    private static final int FIRST_NOTIFICATION_ID = 1001;
    private static final int LAST_NOTIFICATION_ID = 1027;
    /**
     * In milliseconds: each banner posts its own removal this long after it is attached.
     */
    private static final int BANNER_DURATION = 4000;

    /**
     * The screen in front, set in onResume and cleared in onPause.
     */
    private static BaseActivity currentActivity;

    /**
     * Root view that subclasses inflate themselves and later pass to setContentView.
     */
    protected View activityView;
    protected BeepApplication application;
    protected PullToRefreshLayout mPullToRefreshLayout;

    /**
     * The banner now attached to this screen, or null; the delayed hide compares against it so
     * that an older timer cannot remove a newer banner.
     */
    private View inAppBanner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the manifest's application class to be BeepApplication; subclasses use
        // this field, for example IntroActivity calls activateUser on it.
        application = (BeepApplication) getApplication();
        // Every live screen registers for these three ids, so all of them receive each post; the
        // currentActivity check in didReceivedNotification makes only the front screen act.
        NotificationCenter.getInstance().addObserver(this, 1020);
        NotificationCenter.getInstance().addObserver(this, 1004);
        NotificationCenter.getInstance().addObserver(this, 1023);
    }

    /**
     * Called by subclasses at the end of onCreate.
     */
    protected boolean afterCreated() {
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Static and shared by all screens, so the most recently resumed screen holds the slot.
        currentActivity = this;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared only if no other screen has taken the slot since, so a screen that pauses late
        // cannot erase its successor.
        if (currentActivity == this) {
            currentActivity = null;
        }
        // Removes the banner so it is not left on a screen that is leaving the front.
        hideInAppNotification();
    }

    @Override
    protected void onDestroy() {
        // Removes this screen from each id in the range, including those it never registered for,
        // so no notification reaches a destroyed screen.
        for (int id = FIRST_NOTIFICATION_ID; id <= LAST_NOTIFICATION_ID; id++) {
            NotificationCenter.getInstance().removeObserver(this, id);
        }
        super.onDestroy();
    }

    public static void Log(String TAG, String message) {
        BeepApplication.Log(TAG, message);
    }

    public static void logError(Exception e) {
        AppUtilities.logError(e);
    }

    /**
     * A later launch of this screen with the same intent reuses it and closes the screens above it.
     */
    protected void clearTop() {
        getIntent().addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    public void ShowAlertDialog(String message) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, null).show();
    }

    public void showConfirmDialog(String message, DialogInterface.OnClickListener listener) {
        showConfirmDialog(message, getString(R.string.ok), listener);
    }

    public void showConfirmDialog(String message, String okText, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(okText, listener)
                .setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * Opens the camera with request code 101. The photo is written to a new file whose path is
     * kept in BeepApplication.currentPhotoPath for onActivityResult. With no camera app or no
     * file, nothing opens and the error is logged.
     */
    public void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            File photoFile = AppUtilities.createImageFile();
            // With EXTRA_OUTPUT set, the camera writes into this file, so the result handler finds
            // the photo through this static path and not through the result data.
            BeepApplication.currentPhotoPath = photoFile.getAbsolutePath();
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
            startActivityForResult(takePictureIntent, 101);
        } catch (Exception e) {
            logError(e);
        }
    }

    public void hideActionBar() {
        getSupportActionBar().hide();
    }

    public void showActionBar() {
        getSupportActionBar().show();
    }

    /**
     * Called when the in-app banner is tapped. Returns true when the event was handled here;
     * subclasses act only on false. An answer opens its question on any screen.
     */
    protected synchronized boolean onInAppNotificationClicked(Events.InAppEvent event) {
        // An answer event carries the question id under "room"; if no stored question matches,
        // nothing opens, but the event still counts as handled.
        if (event.getInAppEventType() == Events.InAppEventType.CONTRIBUTION_ALERT) {
            Question question = QuestionManger.getInstance().findByQuestionId(event.getStringValueForKey("room"));
            if (question != null) {
                startActivity(new Intent(this, QuestionChatActivity.class).putExtra("id", question.getId()));
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean didReceivedNotification(int id, final Object... args) {
        switch (id) {
            case 1020:
                // A malformed payload is ignored but still reported as handled, so subclasses
                // never see id 1020.
                if (args != null && args.length > 0 && args[0] instanceof Events.InAppEvent) {
                    Utilities.RunOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            // The check runs after the hop to the UI thread, so a screen that
                            // paused in the meantime shows nothing.
                            if (currentActivity == BaseActivity.this) {
                                showInAppNotification((Events.InAppEvent) args[0]);
                            }
                        }
                    });
                }
                return true;
            case 1004:
                Utilities.RunOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        if (currentActivity == BaseActivity.this) {
                            Intent intent = new Intent(BaseActivity.this, IntroActivity.class);
                            // NEW_TASK together with CLEAR_TASK drops the whole back stack, so
                            // after a reset IntroActivity is the only screen.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        }
                    }
                });
                return true;
            case 1023:
                Utilities.RunOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        if (currentActivity == BaseActivity.this) {
                            ShowAlertDialog(getString(R.string.login_error_message));
                        }
                    }
                });
                return true;
            // false lets a subclass that calls super first go on to handle its own ids.
            default:
                return false;
        }
    }

    private void showInAppNotification(final Events.InAppEvent event) {
        // Keeps at most one banner: any previous one is removed first.
        hideInAppNotification();
        ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
        // If there is no content view yet, nothing is shown.
        if (content == null) {
            return;
        }
        // Inflated against content so its layout params fit, but not attached; addView attaches it
        // below.
        final View banner = getLayoutInflater().inflate(R.layout.in_app_notification, content, false);
        String title = event.getStringValueForKey("title");
        String msg = event.getStringValueForKey("msg");
        ((TextView) banner.findViewById(R.id.in_app_notification_title)).setText(title != null ? title : "");
        ((TextView) banner.findViewById(R.id.in_app_notification_text)).setText(msg != null ? msg : "");

        ImageView imageView = (ImageView) banner.findViewById(R.id.in_app_notification_image);
        // getIntForKey gives -1 for a missing key.
        Integer imageRes = event.getDataMap().getIntForKey("image_res");
        String image = event.getStringValueForKey("image");
        // Images are chosen in order: a positive resource id, then a non-empty picture name loaded
        // through Picasso with the profile placeholder, else the launcher icon. For example, with
        // image_res missing (-1) and image "abc", the picture loads.
        if (imageRes != null && imageRes > 0) {
            imageView.setImageResource(imageRes);
        } else if (!TextUtils.isEmpty(image)) {
            Picasso.with(BeepApplication.applicationContext).load(AppUtilities.profilePictureUri(image))
                    .placeholder(R.drawable.profile).into(imageView);
        } else {
            imageView.setImageResource(R.drawable.launcher);
        }

        banner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hidden before the handler runs, since the handler may start another screen.
                hideInAppNotification();
                onInAppNotificationClicked(event);
            }
        });
        content.addView(banner);
        inAppBanner = banner;
        banner.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Each timer is bound to its own banner: if that banner was already hidden or
                // replaced, inAppBanner differs and nothing is removed.
                if (inAppBanner == banner) {
                    hideInAppNotification();
                }
            }
        }, BANNER_DURATION);
    }

    private void hideInAppNotification() {
        // The parent check covers a banner that was never attached or is already detached.
        if (inAppBanner != null && inAppBanner.getParent() instanceof ViewGroup) {
            ((ViewGroup) inAppBanner.getParent()).removeView(inAppBanner);
        }
        // Cleared in every case, so a pending timer for this banner finds no match.
        inAppBanner = null;
    }
}
