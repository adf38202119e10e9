// Stand-in for ActionBar-PullToRefresh's OnRefreshListener (uk.co.senab.actionbarpulltorefresh.library.listeners).
package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

/** Told when the user pulls a PullToRefreshLayout down far enough to start a refresh. */
public interface OnRefreshListener {
    void onRefreshStarted(View view);
}
