// Stand-in for Twitter's TwitterCore kit (com.twitter.sdk.android.core). Twitter sign-in is not rebuilt.
package com.twitter.sdk.android.core;

import io.fabric.sdk.android.Kit;

public class TwitterCore extends Kit {

    private final TwitterAuthConfig authConfig;

    public TwitterCore(TwitterAuthConfig authConfig) {
        this.authConfig = authConfig;
    }
}
