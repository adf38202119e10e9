// Stand-in for ActionBar-PullToRefresh's PullToRefreshLayout (uk.co.senab.actionbarpulltorefresh.library):
// a FrameLayout in which pulling a pullable child down, while that child is scrolled to its top, starts
// a refresh; a thin progress bar shows at the top until setRefreshComplete().
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class PullToRefreshLayout extends FrameLayout {

    /**
     * This stub uses a fixed pull distance of 64dp, while the library takes the distance from its
     * options as a share of the layout's height.
     */
    private static final int REFRESH_DISTANCE_DP = 64;

    private final int touchSlop;
    private final float refreshDistance;
    private final ProgressBar progressBar;
    private View[] pullableViews = new View[0];
    private OnRefreshListener listener;
    private boolean refreshing;

    private View pulledView;
    private float downY;
    private boolean pulling;

    public PullToRefreshLayout(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        refreshDistance = REFRESH_DISTANCE_DP * context.getResources().getDisplayMetrics().density;
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.GONE);
    }

    void setup(View[] pullableViews, OnRefreshListener listener) {
        if (pullableViews != null) {
            this.pullableViews = pullableViews;
        }
        this.listener = listener;
        // This stub shows progress as a bar inside the layout at its top, whereas the library
        // shows a header view over the activity's action bar.
        addView(progressBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void setRefreshComplete() {
        refreshing = false;
        progressBar.setVisibility(View.GONE);
    }

    private void startRefresh(View view) {
        if (refreshing) {
            return;
        }
        refreshing = true;
        progressBar.setVisibility(View.VISIBLE);
        if (listener != null) {
            listener.onRefreshStarted(view);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return trackPull(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        trackPull(ev);
        return pulledView != null;
    }

    /** Follows one gesture; true once it has become a downward pull of a pullable view at its top. */
    private boolean trackPull(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pulledView = refreshing ? null : pullableViewAt(ev.getX(), ev.getY());
                downY = ev.getY();
                pulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (pulledView != null) {
                    float dy = ev.getY() - downY;
                    if (!pulling && dy > touchSlop && !pulledView.canScrollVertically(-1)) {
                        pulling = true;
                    }
                    if (pulling && dy >= refreshDistance) {
                        startRefresh(pulledView);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pulledView = null;
                pulling = false;
                break;
        }
        return pulling;
    }

    private View pullableViewAt(float x, float y) {
        int[] mine = new int[2];
        int[] its = new int[2];
        getLocationInWindow(mine);
        for (View view : pullableViews) {
            if (view == null || !view.isShown()) {
                continue;
            }
            view.getLocationInWindow(its);
            float left = its[0] - mine[0];
            float top = its[1] - mine[1];
            if (x >= left && x < left + view.getWidth() && y >= top && y < top + view.getHeight()) {
                return view;
            }
        }
        return null;
    }
}
