// Stand-in for Twitter's TwitterAuthConfig (com.twitter.sdk.android.core). Twitter sign-in is not
// rebuilt; this only holds the consumer key and secret.
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {

    private final String consumerKey;
    private final String consumerSecret;

    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
    }
}
