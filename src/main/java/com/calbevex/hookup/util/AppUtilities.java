/*
 * Collects static helpers that the app's screens call for bitmap work, time and ID conversion,
 * hashing, phone-number and email cleanup, local media-file checks, and image URLs built with
 * Thumbor. The URL helpers all go through builder(), which resizes to a fixed box or leaves the
 * image full size. The media-file helpers all resolve names against
 * BeepApplication.APP_MEDIA_DIR_FULL. Failures in most helpers go to logError, which hands them to
 * Crashlytics instead of throwing, so callers get a fallback value such as null, an empty Uri or a
 * partly filled Bundle. The shared SecureRandom is the only mutable state, and uniqueId locks on
 * it.
 */
package com.calbevex.hookup.util;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.calbevex.hookup.app.BeepApplication;
import com.calbevex.hookup.app.MixPanelManager;
import com.calbevex.hookup.app.MurmurHash3;
import com.crashlytics.android.Crashlytics;
import com.squareup.pollexor.ThumborUrlBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONObject;
import org.ocpsoft.prettytime.PrettyTime;

/**
 * *****************************************************************************
 * A Generic Utility Class
 * *****************************************************************************
 */

public final class AppUtilities {

    /**
     * One generator is shared by every uniqueId call, which locks on it before drawing a value.
     */
    private static SecureRandom random = new SecureRandom();

    private static String deviceInfo;

    private static final String TAG = "AppUtilities";

    /**
     * The drawable must report a positive intrinsic width and height when it is not a
     * BitmapDrawable, because those sizes become the new bitmap's dimensions.
     */
    public static Bitmap drawableToBitmap (Drawable drawable) {
        Bitmap bitmap;

        if (drawable instanceof BitmapDrawable) {
            // A BitmapDrawable already holds a bitmap, so that bitmap is returned as is and
            // nothing is drawn.
            bitmap = ((BitmapDrawable)drawable).getBitmap();
        } else {
            //workaround for drawables other than bitmapdrawables
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // The bounds must match the canvas, or the drawable would paint at whatever size it
            // last had.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }

        return bitmap;
    }

    /**
     * PrettyTime formats the date relative to the current moment, giving text such as "5 minutes
     * ago" or "2 days ago".
     */
    public static String timeAgo(Date date) {
        PrettyTime pp = new PrettyTime();
        return pp.format(date);
    }

    public static String timeAgo(long timestamp) {
        return timeAgo(new Date(timestamp));
    }


    /**
     * The signum 1 makes the bytes read as a positive number, and the width is padded to two
     * digits per byte so leading zeros survive. For example, {0x0A, 0xFF} gives the format "%04x"
     * and the result "0aff".
     */
    public static String toHex(byte[] bytes) {
        BigInteger bi = new BigInteger(1, bytes);
        return String.format("%0" + (bytes.length << 1) + "x", bi);
    }

    /**
     * Returns 32 lowercase hex characters, or null if the MD5 algorithm is unavailable, in which
     * case the error is logged. A null argument throws.
     */
    public static String md5(String arg) {
        String md5Hash = null;

        try {

            MessageDigest md = MessageDigest.getInstance("MD5");

            // All UTF-8 bytes of the text are hashed (one byte per character for ASCII).
            md.update(arg.getBytes(Charset.forName("UTF-8")));

            md5Hash = toHex(md.digest());

        } catch (NoSuchAlgorithmException ex) {

            logError(ex);
        }

        return md5Hash;
    }

    public static void showDialog(String title, String message) {
    }

    public static void showConfirmDialog(String message, String okText, DialogInterface.OnClickListener listener, Context context) {
        // Uses "Beep" as the title when the caller gives none.
        showConfirmDialog(message, "Beep", okText, listener, context);
    }

    /**
     * Only a positive button is added, so the listener is the single action offered. Touching
     * outside does not close the dialog, but the back key still can, because cancelable stays at
     * its default.
     */
    public static void showConfirmDialog(String message, String title, String okText, DialogInterface.OnClickListener listener, Context context) {

        AlertDialog.Builder builder =
                new AlertDialog.Builder(context)
                        .setMessage(
                                message
                        );

        builder.setPositiveButton(okText, listener);

        builder.setTitle(title);

        AlertDialog alert = builder.create();

        alert.setCanceledOnTouchOutside(false);

        alert.show();
    }

    public static void reset() {

    }

    public static void createAppDirs() {
    }

    /**
     * The mask keeps the low 32 bits of the int as a non-negative long. For example, -1 becomes
     * 4294967295.
     */
    public static Long getUnsignedInt(int x) {
        return x & 0x00000000ffffffffL;
    }

    /**
     * Hashes the whole string with seed 0 and returns the hash as an unsigned value in 0 to
     * 4294967295, so equal strings always give equal IDs.
     */
    public static Long hashValue(String input) {
        Integer value = MurmurHash3.murmurhash3_x86_32(input, 0, input.length(), 0);
        return getUnsignedInt(value);
    }

    public static Long uniqueId(String salt) {
        // synchronized changes secureRandom to be thread safe
        synchronized (random) {
            // Math.abs drops the sign of the random long.
            return Math.abs(random.nextLong());
        }
    }

    /**
     * Returns true only if the package manager finds package info for the name. A
     * NameNotFoundException means the package is not installed.
     */
    public static boolean isPackageExisted (String targetPackage) {
        PackageManager pm = BeepApplication.applicationContext.getPackageManager();

        try {
            pm.getPackageInfo(targetPackage, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    public static String getUniqueId() {
        return RandomStringUtils.random(10, true, true);
    }

    /**
     * Server timestamps are in seconds. They are scaled to milliseconds before building the Date.
     */
    public  static Date serverTimestampToDate(long timestamp) {
        return new Date(serverTimestampToMill(timestamp));
    }

    /**
     * For example, 1500 seconds becomes 1500000 milliseconds. The math is done in long, so it does
     * not overflow for ordinary epoch values.
     */
    public static long serverTimestampToMill(long timestamp) {
        return 1000 * timestamp;
    }

    /**
     * Integer division truncates, so 1999 ms gives 1. A null argument throws when it is unboxed.
     */
    public  static  long millSecondsToTimestamp(Long mills) {
        return  mills / 1000;
    }

    public  static  long currentTime() {
        return System.currentTimeMillis();
    }

    /**
     * The sound call is handed to Utilities.RunOnUIThread, so it can be triggered from a
     * background thread.
     */
    public static void playSentMessageSound() {

        Utilities.RunOnUIThread(new Runnable() {
            @Override
            public void run() {
                BeepApplication.playSentMessageSound();
            }
        });
    }


    /**
     * When the stored orientation is 0, the same bitmap object is returned. Otherwise a new bitmap
     * is made and the input is recycled, so the caller must use only the returned bitmap after
     * this call.
     */
    public static Bitmap rotateImageIfRequired(Context context, Bitmap img, Uri selectedImage) {
        int rotation = getRotation(context, selectedImage);

        Bitmap rotatedImg = img;

        // A rotation of 90 or 270 swaps the output's width and height. For example, a 400x300
        // image becomes 300x400.
        if (rotation != 0) {
            Matrix matrix = new Matrix();
            //rotate by the stored orientation
            matrix.postRotate(rotation);

            //we rotate the same bitmap
            //x,y = 0,0  and we also pass original height and weight
            //this means we want the same
            rotatedImg = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);

            //cleanup
            img.recycle();
        }

        return rotatedImg;
    }

    public static int getRotation(Context context, Uri imageUri) {

        int rotation = 0;

        ContentResolver content = context.getContentResolver();

        // Column index 0 in the projection is "orientation". The read below depends on that order.
        Cursor mediaCursor = content.query(
                imageUri,
                new String[] {"orientation", "date_added"},
                null,
                null,
                "date_added desc"
        );

        // This gives 0 when the URI yields no cursor or no rows. Only the first row, which is the
        // newest by date_added, is read. The cursor is closed whatever it held.
        try {
            if (mediaCursor != null && mediaCursor.getCount() != 0) {
                while (mediaCursor.moveToNext()) {
                    rotation = mediaCursor.getInt(0);
                    break;
                }
            }
        } finally {
            if (mediaCursor != null)
                mediaCursor.close();
        }

        return rotation;
    }

    public static String getDeviceInfo() {

        return android.os.Build.DEVICE;
    }

    /**
     * Writes the bitmap as JPEG with quality 0 to 100, overwriting path. Errors are logged and not
     * thrown, and the final log line is written even when saving failed.
     */
    public static void saveCompressedPhoto(Bitmap bmp, String path, int quality) {
        FileOutputStream out = null;

        try {
            out = new FileOutputStream(path);

            bmp.compress(Bitmap.CompressFormat.JPEG, quality, out);

        } catch (Exception e) {
            logError(e);
        } finally {
            try {
                if (out != null)
                    out.close();
            } catch (IOException e) {
                logError(e);
            }
        }

        Log(TAG, "Done saving compressed file");
    }

    /**
     * The input stream is opened before the try, so a missing source throws before anything needs
     * closing. If opening the destination fails, the finally block still closes the input.
     */
    public static void copy(File src, File dst) throws IOException {
        FileInputStream inStream = new FileInputStream(src);
        FileOutputStream outStream = null;
        try {
            outStream = new FileOutputStream(dst);
            FileChannel inChannel = inStream.getChannel();
            FileChannel outChannel = outStream.getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } finally {
            inStream.close();
            if (outStream != null)
                outStream.close();
        }
    }

    /**
     * Asks for a 100x100 center-cropped version of the image. Any builder error yields an empty
     * Uri instead of an exception.
     */
    public static Uri profilePictureUri(String imageFile) {
        Uri profilePhotoUri;
        try {

            ThumborUrlBuilder builder = builder(imageFile, 100, 100)
                    .align(ThumborUrlBuilder.HorizontalAlign.CENTER)
                    .align(ThumborUrlBuilder.VerticalAlign.MIDDLE);

            profilePhotoUri = Uri.parse(builder.toUrlSafe());

        } catch (Exception e) {
            logError(e);
            profilePhotoUri = Uri.parse("");
        }

        return profilePhotoUri;
    }

    /**
     * Same as profilePictureUri but at 65x65. Despite the name, no rounding is requested in the
     * URL, so any rounding must happen on the client, for example through getRoundedCornerBitmap.
     */
    public static Uri profilePictureRoundedUri(String imageFile) {
        Uri profilePhotoUri;
        try {

            ThumborUrlBuilder builder = builder(imageFile, 65, 65)
                    .align(ThumborUrlBuilder.HorizontalAlign.CENTER)
                    .align(ThumborUrlBuilder.VerticalAlign.MIDDLE);

            profilePhotoUri = Uri.parse(builder.toUrlSafe());

        } catch (Exception e) {
            logError(e);
            profilePhotoUri = Uri.parse("");
        }

        return profilePhotoUri;
    }



    /**
     * An empty or null name falls back to "none.jpg", always resized, with non-positive sizes
     * clamped to 1. So builder(null, 0, 50) resizes to 1x50. A real name is resized only when both
     * sizes are positive, and otherwise the image stays full size.
     */
    public static ThumborUrlBuilder builder(String imageFile, int width, int height) {
        ThumborUrlBuilder builder;

        if(TextUtils.isEmpty(imageFile)) {
            builder = BeepApplication.thumbor.buildImage("none.jpg").resize(width <= 0 ? 1 : width, height <= 0 ? 1 : height);
        } else {
            builder = BeepApplication.thumbor.buildImage(imageFile);
            if(width > 0 && height > 0) {
                builder.resize(width, height);
            }
        }

        return builder;
    }


    /**
     * Passes -1 for both sizes, which requests the full-size image.
     */
    public static ThumborUrlBuilder builder(String imageFile) {
        return builder(imageFile, -1, -1);
    }

    /**
     * Returns whole kilobytes, truncated. For example, 1023 bytes gives 0 and 2048 gives 2.
     */
    public static long fileSize(File file) {
        return file.length() / 1024;
    }

    public static boolean isInMediaFolder(String filename) {
        File file = new File(BeepApplication.APP_MEDIA_DIR_FULL, filename);
        return file.exists();
    }

    /**
     * Only the file's name is used. The file's own directory is ignored, and the check is made in
     * the media folder.
     */
    public static boolean isInMediaFolder(File file) {
        return isInMediaFolder(file.getName());
    }

    public static Bitmap getRoundedCornerBitmap(int resId) {
        Bitmap myBitmap = BitmapFactory.decodeResource(BeepApplication.applicationContext.getResources(), resId);
        // A radius of half the height turns a square image into a circle and a wider one into a
        // pill shape.
        return getRoundedCornerBitmap(myBitmap, myBitmap.getHeight() / 2);
    }

    public static Bitmap getRoundedCornerBitmap(int resId, int pixels) {
        Bitmap myBitmap = BitmapFactory.decodeResource(BeepApplication.applicationContext.getResources(), resId);
        // A radius below 1 returns the decoded bitmap unchanged.
        if (pixels >= 1) {
            myBitmap = getRoundedCornerBitmap(myBitmap, pixels);
        }
        return myBitmap;
    }

    public static Bitmap getRoundedCornerBitmap(Bitmap myBitmap) {
        return getRoundedCornerBitmap(myBitmap, myBitmap.getHeight() / 2);
    }

    /**
     * Paints an opaque rounded rectangle, then draws the source with SRC_IN, which keeps source
     * pixels only where the rectangle is. Corners outside it stay transparent.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap myBitmap, int pixels) {
        Bitmap output = Bitmap.createBitmap(myBitmap.getWidth(), myBitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        // Under SRC_IN only the mask's alpha matters, so the gray value never shows in the result.
        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, myBitmap.getWidth(), myBitmap.getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPx = pixels;

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(myBitmap, rect, rect, paint);

        return output;
    }

    public static String stripExceptNumbers(String phone) {
        return stripExceptNumbers(phone, false);
    }

    /**
     * Keeps digits and the dial characters +, * and #. The loop walks backward so that deleting a
     * character does not shift indices still to be checked. For example, "(555) 12-3#" becomes
     * "555123#".
     */
    public static String strip(String str) {
        final StringBuilder res = new StringBuilder(str);
        String phoneChars = "0123456789+*#";

        for (int i = res.length() - 1; i >= 0; i--) {
            if (!phoneChars.contains(res.substring(i, i + 1))) {
                res.deleteCharAt(i);
            }
        }
        return res.toString();
    }

    /**
     * With include_plus, "+1 (555)" becomes "+1555". Without it, the result is "1555".
     */
    public static String stripExceptNumbers(String str, boolean include_plus) {
        final StringBuilder res = new StringBuilder(str);
        String phoneChars = "0123456789";

        if (include_plus) {
            phoneChars += "+";
        }

        for (int i = res.length() - 1; i >= 0; i--) {
            if (!phoneChars.contains(res.substring(i, i + 1))) {
                res.deleteCharAt(i);
            }
        }
        return res.toString();
    }

    public static void saveTempProfilePicture(String imagePath) {
    }

    /**
     * Does nothing when the source is missing. The destination is truncated and filled from
     * position 0.
     */
    private static void copyFile(File src, File dst) throws IOException {
        if (src.exists()) {
            FileChannel inChannel = new FileInputStream(src).getChannel();
            FileChannel outChannel = new FileOutputStream(dst).getChannel();
            if (outChannel != null && inChannel != null) {
                outChannel.transferFrom(inChannel, 0, inChannel.size());
            }
            if (inChannel != null) {
                inChannel.close();
            }
            if (outChannel != null) {
                outChannel.close();
            }
        }
    }

    public static void Log(String tag, String message) {
        BeepApplication.Log(tag, message);
    }

    /**
     * Plain concatenation, so fileName may contain subfolders or separators, and they are kept as
     * given.
     */
    public static String getMediaFilePath(String fileName) {
        return BeepApplication.APP_MEDIA_DIR_FULL + File.separator + fileName;
    }

    public static File getMediaFile(String fileName) {
        return new File(getMediaFilePath(fileName));
    }

    /**
     * Empty or null input is rejected before the platform email pattern runs.
     */
    public static final boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * A missing file also reports length 0, so both missing and empty files return false. Empty
     * files are deleted, and delete failures are ignored. Null returns false.
     */
    public static boolean mediaFileExists(String fileName) {
        boolean ok = false;

        if (fileName != null) {
            File file = new File(getMediaFilePath(fileName));

            if (file.length() == 0) {
                try {
                    file.delete();
                } catch (Exception e) {}
            } else {
                ok = file.exists();
            }
        }

        return ok;
    }

    /**
     * parts[0] is read first, so at least one part must be given. Exactly one slash is placed at
     * each join. For example, ("a/", "/b", "c") gives "a/b/c": no slash is added after "a/", the
     * leading slash of "/b" is dropped, and one slash goes before "c".
     */
    public static String buildUrl(String ...parts) {
        StringBuilder builder = new StringBuilder(parts[0]);
        for(int i = 1; i < parts.length; i++) {
            if (!parts[i-1].endsWith("/") && (i - 1) < parts.length) {
                builder.append("/");
            }
            builder.append(parts[i].startsWith("/") ? parts[i].substring(1) : parts[i]);
        }
        return builder.toString();
    }
    
    /**
     * The file is created in the media folder, with the 10-character ID from getUniqueId as the
     * prefix and ".jpg" as the suffix. createTempFile adds its own characters between them, so
     * names do not clash.
     */
    public static File createImageFile () throws IOException {
        String tempFileName = getUniqueId();
        File directory = new File(BeepApplication.APP_MEDIA_DIR_FULL);
        File image  = File.createTempFile(
                tempFileName,  /* prefix */
                ".jpg",         /* suffix */
                directory      /* directory */
        );

        BeepApplication.Log(TAG, "Created temp file: " + image.getAbsolutePath());

        return image;
    }

    /**
     * Requests a 150x150 center-cropped thumbnail. Unlike the profile helpers, errors here are not
     * caught.
     */
    public static Uri chatPhotoThumbUri(String filename) {
        ThumborUrlBuilder builder = builder(filename, 150, 150)
                .align(ThumborUrlBuilder.VerticalAlign.MIDDLE)
                .align(ThumborUrlBuilder.HorizontalAlign.CENTER);

        return Uri.parse(builder.toUrlSafe());
    }

    public static Uri getProfileBackgroundPhotoUri(String filename) {
        return Uri.parse(AppUtilities.builder(filename, 500, 500).toUrlSafe());
    }

    /**
     * No size is given, so the URL points to the full-size image.
     */
    public static Uri getChatFullPhotoUri(String filename) {
        return Uri.parse(AppUtilities.builder(filename).toUrlSafe());
    }

    public static Uri getProfileBackgroundFullPhotoUri(String filename) {
        return Uri.parse(AppUtilities.builder(filename).toUrlSafe());
    }

    /**
     * Records the exception as a non-fatal report in Crashlytics. The caller carries on.
     */
    public static void logError(Exception ex) {
        Crashlytics.logException(ex);
    }

    /**
     * Any failure while setting the profile property is printed and swallowed, so analytics errors
     * never reach the caller.
     */
    public static void setMixPanelProfile(String key, Object value) {
        try {
            MixPanelManager.setProfile(key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Uri fullProfilePictureUri(String fileId) {
        return Uri.parse(AppUtilities.builder(fileId).toUrlSafe());
    }

    /**
     * Strings, Integers and Longs keep their type. Other values, such as doubles, booleans or
     * nested objects, are stored as their toString text. A null object yields an empty Bundle. If
     * an exception occurs, the loop stops, the error is logged, and the keys copied so far are
     * returned.
     */
    public static Bundle jsonToBundle(JSONObject object) {
        Bundle bundle = new Bundle();
        if( object != null ) {
            try {
                Iterator<String> keys = object.keys();
                while(keys.hasNext()) {
                    String key = keys.next();
                    Object data = object.get(key);
                    if( data == null ) continue;
                    if( data instanceof String ) bundle.putString(key, (String) data);
                    else if( data instanceof Integer ) bundle.putInt(key, (Integer) data);
                    else if( data instanceof Long ) bundle.putLong(key, (Long) data);
                    else bundle.putString(key, data.toString());
                }
            } catch (Exception e) {
                AppUtilities.logError(e);
            }
        }
        return bundle;
    }
}
