// Stand-in for rampo's UpdateChecker (com.rampo.updatechecker). The store lookup for a newer version is
// not rebuilt: start() checks nothing and shows nothing.
package com.rampo.updatechecker;

import android.app.Activity;

public class UpdateChecker {

    private static Activity activity;
    private static int successfulChecksRequired;

    public UpdateChecker(Activity activity) {
        UpdateChecker.activity = activity;
    }

    /** How many checks must find a newer version before the user is told. */
    public static void setSuccessfulChecksRequired(int checks) {
        successfulChecksRequired = checks;
    }

    /** Would look the app up in the store for the activity given last; no store is reachable here. */
    public static void start() {
    }
}
