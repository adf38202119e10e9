/*
 * Routes analytics calls to one lazily created wrapper that holds a MixpanelAPI client built from
 * the application context and Config's Mixpanel token. track sends each event first to the
 * Facebook AppEventsLogger, as a Bundle made from the JSON parameters, and then to Mixpanel with
 * the same JSON. setSuperProperties reads the user's fields from UserSettings and registers them
 * with Mixpanel. The static wrappers catch and log their exceptions through AppUtilities, except
 * flush, which prints the stack trace, and person, getDistinctId, init and getInstance, which let
 * exceptions reach the caller.
 */
package com.calbevex.hookup.app;

import android.os.Bundle;
import android.text.TextUtils;

import com.calbevex.hookup.util.AppUtilities;
import com.facebook.appevents.AppEventsLogger;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONObject;

/**
 * MixPanelManager.java
 *
 * @brief Will handle all actions related to Mixpanel and analytics API
 */
public class MixPanelManager {

    private static MixPanelManager instance;
    private MixpanelAPI mixpanelAPI;

    private MixPanelManager() {
        mixpanelAPI = MixpanelAPI.getInstance(BeepApplication.applicationContext, Config.getMixpanelToken());
    }

    private void initSettings() {
    }

    /**
     * If the field is null, requests the client again from MixpanelAPI.getInstance with the same
     * context and token, and keeps it for later calls.
     */
    private MixpanelAPI getMixPanelInstance() {
        if (mixpanelAPI == null) {
            mixpanelAPI = MixpanelAPI.getInstance(BeepApplication.applicationContext, Config.getMixpanelToken());
        }

        return mixpanelAPI;
    }

    /**
     * Any error is printed with printStackTrace instead of going through AppUtilities.logError
     * like the other wrappers.
     */
    public static void flush() {
        try {
            MixPanelManager.getInstance().getMixPanelInstance().flush();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public static void init() {
        if (instance == null) {
            instance = new MixPanelManager();
        }
    }

    public static MixPanelManager getInstance() {
        if (instance == null) {
            MixPanelManager.init();
        }

        return instance;
    }


    /**
     * Each value is read fresh from UserSettings on every call, so call this again after any of
     * those settings change.
     */
    public static void setSuperProperties() {
        if (MixPanelManager.getInstance().getMixPanelInstance() != null) {
            String userId = UserSettings.getInstance().getUserId();
            String userCountry = UserSettings.getInstance().getCountry();
            String platform = Config.getAppId();
            String device = AppUtilities.getDeviceInfo();
            String appVersion = Config.getAppVersion();
            String countryCode = UserSettings.getInstance().getCountryCode();
            String gender = UserSettings.getInstance().getGender();
            String phone = UserSettings.getInstance().getFormattedTelNumber();
            Long userHash = UserSettings.getInstance().getHashedPhone();


            try {
                JSONObject superProp = new JSONObject();
                // TextUtils.isEmpty treats null and "" alike, so no property is ever null.
                // UserSettings' own defaults pass through unchanged: an unset gender arrives as
                // "None", not "".
                superProp.put("User Id", TextUtils.isEmpty(userId) ? "" : userId);
                superProp.put("User Gender", TextUtils.isEmpty(gender) ? "" : gender);
                superProp.put("User Country", TextUtils.isEmpty(userCountry) ? "" : userCountry);
                superProp.put("Platform", TextUtils.isEmpty(platform) ? "" : platform);
                superProp.put("Device", TextUtils.isEmpty(device) ? "" : device);
                superProp.put("App Version", TextUtils.isEmpty(appVersion) ? "" : appVersion);
                superProp.put("Country Code", TextUtils.isEmpty(countryCode) ? "" : countryCode);
                superProp.put("User Phone", TextUtils.isEmpty(phone) ? "" : phone);
                // Only a positive hash becomes a string: the unset default 0 gives "", 12345 gives
                // "12345". The null check guards the unboxing in the comparison.
                superProp.put("User hash", userHash != null && userHash > 0 ? userHash.toString() : "");

                // Runs only after every put has succeeded; a failure in any put skips registration
                // entirely and is logged.
                MixPanelManager.getInstance().getMixPanelInstance().registerSuperProperties(superProp);
            } catch (Exception e) {
                AppUtilities.logError(e);
            }
        }
    }

    /**
     * A Facebook failure is logged and the event still goes to Mixpanel. If logging that failure
     * itself throws, the second error is logged and the method returns without reaching Mixpanel.
     */
    public static void track(String event, JSONObject params) {
        try {
            Bundle bundle = AppUtilities.jsonToBundle(params);
            // The logger is created on first use and stored in BeepApplication, so later calls
            // reuse it.
            if (BeepApplication.appEventsLogger == null) {
                BeepApplication.appEventsLogger = AppEventsLogger.newLogger(BeepApplication.applicationContext);
            }

            BeepApplication.appEventsLogger.logEvent(event, bundle);
        } catch (Exception ex) {
            try {
                AppUtilities.logError(ex);
            } catch (Exception exe) {
                AppUtilities.logError(exe);
                return;
            }
        }

        try {
            MixPanelManager.getInstance().getMixPanelInstance().track(event, params);
        } catch (Exception ex) {
            AppUtilities.logError(ex);
        }
    }

    public static void identify(String identifier) {
        try {
            // Sets the same identifier for both tracked events and the People profile, so events
            // and profile updates attach to one user.
            MixPanelManager.getInstance().getMixPanelInstance().identify(identifier);
            MixPanelManager.getInstance().getMixPanelInstance().getPeople().identify(identifier);
        } catch (Exception e) {
            AppUtilities.logError(e);
        }
    }

    public static void initPushHandling(String identifier) {
        try {
            MixPanelManager.getInstance().getMixPanelInstance().getPeople().initPushHandling(identifier);
        } catch (Exception e) {
            AppUtilities.logError(e);
        }
    }

    /**
     * Unlike the other wrappers, exceptions are not caught here and reach the caller.
     */
    public static MixpanelAPI.People person() {
        return MixPanelManager.getInstance().getMixPanelInstance().getPeople();
    }

    public static void setProfile(String key, Object value) {
        try {
            MixPanelManager.getInstance().getMixPanelInstance().getPeople().set(key, value);
        } catch (Exception e) {
            AppUtilities.logError(e);
        }
    }

    public static void alias(String old, String userId) {
        try {
            MixPanelManager.getInstance().getMixPanelInstance().alias(old, userId);
        } catch (Exception e) {
            AppUtilities.logError(e);
        }
    }

    /**
     * No try block: any exception from getting the client or its id reaches the caller.
     */
    public static String getDistinctId() {
        return MixPanelManager.getInstance().getMixPanelInstance().getDistinctId();
    }

}
