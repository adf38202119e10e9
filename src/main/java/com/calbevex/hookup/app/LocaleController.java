package com.calbevex.hookup.app;

import android.content.res.Resources;

/**
 * Texts shown on screen. The key is the English text, used when the resource is missing.
 */
public class LocaleController {

    public static String getString(String key, int resId) {
        try {
            return BeepApplication.applicationContext.getString(resId);
        } catch (Resources.NotFoundException e) {
            return key;
        }
    }
}
