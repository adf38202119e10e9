package com.calbevex.hookup.app;

import java.net.URI;

/**
 * Fixed settings of the app build: identity sent to the servers, names and texts, and the server
 * addresses.
 */
public class Config {

    /**
     * System property that points the servers elsewhere, e.g. "http://127.0.0.1:8080".
     */
    public static final String SERVER_PROPERTY = "hookup.server";

    private static final String APP_ID = "hookup-android";
    private static final String APP_SECRET = "hookup-android-dev-secret";
    private static final String DATABASE_NAME = "hookup.db";
    private static final String FEEDBACK_EMAIL = "feedback@example.com";
    private static final String INVITE_MESSAGE = "Let's chat! Install the app and sign up with your phone number to find me.";
    private static final String MIXPANEL_TOKEN = "YOUR_MIXPANEL_TOKEN";
    private static final String THUMBOR_KEY = "hookup-dev-thumbor-key";
    private static final String IMAGE_SERVER_URL = "http://dev.images.example/";

    /**
     * Returns defaultUrl, or, when the server property is set, defaultUrl with its scheme, host
     * and port replaced by the property's (the path is kept).
     */
    public static String serverUrl(String defaultUrl) {
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null || server.trim().length() == 0) {
            return defaultUrl;
        }
        URI serverUri = URI.create(server.trim());
        URI defaultUri = URI.create(defaultUrl);
        String path = defaultUri.getRawPath() == null ? "" : defaultUri.getRawPath();
        return serverUri.getScheme() + "://" + serverUri.getRawAuthority() + path;
    }

    public static String getAppId() {
        return APP_ID;
    }

    public static String getAppSecret() {
        return APP_SECRET;
    }

    public static String getAppVersion() {
        return BeepApplication.getVersion();
    }

    public static String getDatabaseName() {
        return DATABASE_NAME;
    }

    public static String getFeedbackEmail() {
        return FEEDBACK_EMAIL;
    }

    public static String getImageServerBaseUrl() {
        return serverUrl(IMAGE_SERVER_URL);
    }

    public static String getInviteMessage() {
        return INVITE_MESSAGE;
    }

    public static String getMixpanelToken() {
        return MIXPANEL_TOKEN;
    }

    public static String getThumborKey() {
        return THUMBOR_KEY;
    }
}
