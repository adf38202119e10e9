/*
 * Base fragment that gives subclasses a shared lifecycle: onCreate records the hosting
 * BaseActivity and application, finishing and animation state are tracked in flags, and subscribed
 * notification events are removed on destroy. finishFragment and removeSelfFromStack mark the
 * fragment finished once. They then either detach its view at once, when the fragment is no longer
 * attached, or set removeParentOnDestroy so onDestroy detaches it. onCreateAnimation wraps the
 * transition animation so animationInProgress is true while it runs, with a delayed fallback that
 * ends it. Most other methods are empty or return defaults for subclasses to override.
 */
package com.calbevex.hookup.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.calbevex.hookup.activities.BaseActivity;
import com.calbevex.hookup.app.BeepApplication;
import com.calbevex.hookup.util.NotificationCenter;
import com.calbevex.hookup.util.Utilities;

import java.util.HashMap;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

public class BaseFragment extends Fragment implements NotificationCenter.NotificationCenterDelegate {

    protected BeepApplication application;
    public int animationType = 0;
    public boolean isFinish = false;
    public int classGuid = 0;
    public boolean firstStart = true;
    public boolean animationInProgress = false;
    private long currentAnimationDuration = 0;
    private boolean removeParentOnDestroy = false;
    private boolean removeParentOnAnimationEnd = true;
    public View fragmentView;
    public BaseActivity parentActivity;
    /**
     * Used as a set: key and value are both the event id, so adding an id twice keeps one entry,
     * and onDestroy removes this fragment as observer for each value.
     */
    protected HashMap<Integer, Integer> subscribedEvents = new HashMap<Integer, Integer>();

    public void setTitle(String title) {
        this.title = title;
    }

    private String title;
    protected Menu mainMenu;
    protected PullToRefreshLayout mPullToRefreshLayout;

    /**
     * Only records the id for removal in onDestroy; this method does not call NotificationCenter.
     */
    public void addSubscribedEvent(int event) {
        subscribedEvents.put(event, event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity must be a BaseActivity and its application a BeepApplication, or these
        // casts throw ClassCastException.
        parentActivity = (BaseActivity)getActivity();
        application = (BeepApplication) parentActivity.getApplication();
    }
    public void willBeHidden() {

    }

    public String getTitle() {
        return title;
    }

    public void finishFragment() {
        finishFragment(false);
    }

    /**
     * Does nothing if already finished or while an animation runs. With no recorded parent it runs
     * onFragmentDestroy. If a parent is recorded but getActivity is null, it detaches the view and
     * clears references at once. Otherwise it leaves detaching to onDestroy.
     */
    public void finishFragment(boolean byAnimation) {

        if (isFinish || animationInProgress) {
            return;
        }
        isFinish = true;

        if (parentActivity == null) {
            onFragmentDestroy();
        } else  {
            if (getActivity() == null) {
                if (fragmentView != null) {
                    ViewGroup parent = (ViewGroup)fragmentView.getParent();
                    if (parent != null) {
                        parent.removeView(fragmentView);
                    }
                    fragmentView = null;
                }
                parentActivity = null;
            } else {
                removeParentOnDestroy = true;
            }
        }

    }

    /**
     * Same steps as finishFragment, but without the animationInProgress check, so it proceeds
     * during a transition.
     */
    public void removeSelfFromStack() {

        if (isFinish) {
            return;
        }

        isFinish = true;

        if (parentActivity == null) {
            onFragmentDestroy();
        } else {
            if (getActivity() == null) {
                if (fragmentView != null) {
                    ViewGroup parent = (ViewGroup)fragmentView.getParent();
                    if (parent != null) {
                        parent.removeView(fragmentView);
                    }
                    fragmentView = null;
                }
                parentActivity = null;
            } else {
                removeParentOnDestroy = true;
            }
        }
    }

    //region Utilities
    public static void Log(String tag,String message) {
        BeepApplication.Log(tag, message);

    }
    //endregion

    public boolean onFragmentCreate() {
        Log(this.getClass().getName(),"onFragmentCreate");
        return true;
    }

    public void onFragmentDestroy() {
        // Setting both flags makes onDestroy detach the view and makes later finish calls return
        // early.
        removeParentOnDestroy = true;
        isFinish = true;
        Log(this.getClass().getName(),"onFragmentDestroy");
    }

    /**
     * The fallback delay is the duration onCreateAnimation stored, e.g. 300 ms; with no
     * fragmentView no fallback is posted.
     */
    public void onAnimationStart() {
        animationInProgress = true;
        if (fragmentView != null) {
            // fallback in case onAnimationEnd is never delivered
            fragmentView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Skips the call when the animation listener has already ended the animation.
                    if (animationInProgress) {
                        onAnimationEnd();
                    }
                }
            }, currentAnimationDuration);
        }
    }

    public void onAnimationEnd() {
        animationInProgress = false;
    }

    public boolean onBackPressed() {

        return true;
    }

    //methods for override
    public boolean canApplyUpdateStatus() {
        return true;
    }

    public void applySelfActionBar() {
    }

    public boolean showMenu() {
        Log("Fragment", "show menu");
        return true;
    }

    public void onActivityResultFragment(int requestCode, int resultCode, Intent data) {

    }
    public void saveSelfArgs(Bundle args) {

    }
    public void restoreSelfArgs(Bundle args) {

    }
    public void onConnectionClosed() {
        // Waits 400 ms before stopping the pull-to-refresh indicator; the null check covers
        // fragments that never set a layout.
        Utilities.RunOnUIThreadWithDelay(new Runnable() {
            @Override
            public void run() {
                if (mPullToRefreshLayout != null)
                    mPullToRefreshLayout.setRefreshComplete();
            }
        }, 400);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log(this.getClass().getName(),"onDestroy");
        // Set by the finish paths or onFragmentDestroy; otherwise the view and parentActivity are
        // left in place.
        if (removeParentOnDestroy) {
            if (fragmentView != null) {
                ViewGroup parent = (ViewGroup)fragmentView.getParent();
                if (parent != null) {
                    parent.removeView(fragmentView);
                }
                fragmentView = null;

            }
            parentActivity = null;
        }
        // Clearing after removal means a later onDestroy finds nothing left to unregister.
        if (subscribedEvents != null) {
            for (Integer event : subscribedEvents.values()) {
                NotificationCenter.getInstance().removeObserver(this, event);
            }
            subscribedEvents.clear();
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation animation = null;
        // A nextAnim of 0 means no animation resource, so the default from Fragment is used and no
        // animation flags change.
        if (nextAnim != 0) {
            animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            // Stored before the listener runs so onAnimationStart can post its fallback with this
            // duration.
            currentAnimationDuration = animation.getDuration();
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    BaseFragment.this.onAnimationStart();
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    // Guards against ending twice when the delayed fallback already ran.
                    if (animationInProgress) {
                        BaseFragment.this.onAnimationEnd();
                    }
                }
                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        } else {
            animation =  super.onCreateAnimation(transit, enter, nextAnim);
        }
        return animation;
    }
    @Override
    public boolean didReceivedNotification(int id, Object... args) {
        // Handles no notification by default; subclasses override to act on events.
        return false;
    }
}
