package com.calbevex.hookup.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.calbevex.hookup.app.BeepApplication;

/**
 * Turns a picked image Uri into the path of its file, for reading the photo's EXIF data.
 */
public class RealPathUtil {

    /**
     * A file Uri gives its path; a content Uri gives the media store's DATA column (null when the
     * provider has no such row).
     */
    public static String getRealPath(Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = BeepApplication.applicationContext.getContentResolver().query(uri, projection, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            int column = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            return cursor.moveToFirst() ? cursor.getString(column) : null;
        } finally {
            cursor.close();
        }
    }
}
