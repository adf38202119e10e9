// Stand-in for ActionBar-PullToRefresh's Options (uk.co.senab.actionbarpulltorefresh.library). The app
// sets no option, so this holds none.
package uk.co.senab.actionbarpulltorefresh.library;

public final class Options {

    private Options() {
    }

    public static Builder create() {
        return new Builder();
    }

    public static final class Builder {
        public Options build() {
            return new Options();
        }
    }
}
