// Stand-in for ActionBar-PullToRefresh's ActionBarPullToRefresh (uk.co.senab.actionbarpulltorefresh.library):
// the setup chain that puts a PullToRefreshLayout around a ViewGroup's children.
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public final class ActionBarPullToRefresh {

    private ActionBarPullToRefresh() {
    }

    /**
     * The activity is ignored in this stub; the library keeps it for the attacher that draws the
     * refresh header over the action bar.
     */
    public static SetupWizard from(Activity activity) {
        return new SetupWizard();
    }

    public static final class SetupWizard {
        private ViewGroup viewGroup;
        private View[] pullableViews;
        private OnRefreshListener listener;

        SetupWizard() {
        }

        /** The ViewGroup whose children move into the PullToRefreshLayout. */
        public SetupWizard insertLayoutInto(ViewGroup viewGroup) {
            this.viewGroup = viewGroup;
            return this;
        }

        /** The views that a downward pull starts a refresh on. */
        public SetupWizard theseChildrenArePullable(View... views) {
            pullableViews = views;
            return this;
        }

        public SetupWizard options(Options options) {
            // The given options are dropped in this stub, whereas the library applies them to the
            // layout it sets up.
            return this;
        }

        public SetupWizard listener(OnRefreshListener listener) {
            this.listener = listener;
            return this;
        }

        public void setup(PullToRefreshLayout layout) {
            if (viewGroup != null) {
                while (viewGroup.getChildCount() > 0) {
                    View child = viewGroup.getChildAt(0);
                    viewGroup.removeViewAt(0);
                    layout.addView(child, child.getLayoutParams());
                }
                viewGroup.addView(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            layout.setup(pullableViews, listener);
        }
    }
}
