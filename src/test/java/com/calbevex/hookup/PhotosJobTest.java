/*
 * Exercises the app's photo features end to end under Robolectric with native graphics, so bitmaps
 * are really decoded and their pixels can be read. Each test signs up one peer and the app's user
 * through Harness, makes them friends by pushing contacts, then either hands image files to
 * MainActivity as gallery results or has the peer upload them over HTTP. It then waits on the
 * screens and on PhotoManager until the server's answer shows. Helpers write single-colour or
 * EXIF-rotated image files to temporary directories, read bitmaps off ImageViews and ask the
 * server what a peer sees of a profile.
 */
package com.calbevex.hookup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calbevex.hookup.activities.ContactProfileActivity;
import com.calbevex.hookup.activities.MainActivity;
import com.calbevex.hookup.activities.PhotoActivity;
import com.calbevex.hookup.activities.PhotoViewActivity;
import com.calbevex.hookup.app.UserSettings;
import com.calbevex.hookup.app.db.PhotoManager;
import com.calbevex.hookup.models.Photo;
import com.calbevex.hookup.util.AppUtilities;
import com.calbevex.hookup.util.NotificationCenter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job: profile picture and cover photos — upload, browse, like and unlike, delete own. The app is
 * one of two friends in each test, a peer the other.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotosJobTest {

    /**
     * JUnit runs this after every test, whether it passed or failed, so Harness.reset is reached
     * even when an assertion or a timed-out wait throws midway.
     */
    @After
    public void tearDown() throws Exception {
        Harness.reset();
    }

    /**
     * The app's user is the uploader here, so every picture goes through MainActivity's
     * gallery-result path rather than the peer's HTTP upload.
     */
    @Test
    public void uploadsAProfilePictureAndTwoCoverPhotos() throws Exception {
        // The peer signs up first so the app can sign up with the peer's number in its address
        // book.
        Harness.Peer bea = Harness.Peer.signUp("Bea");
        MainActivity main = Harness.signUpApp("Ann", "+44" + bea.phone);
        long ann = UserSettings.getInstance().getHashedPhone();
        // Pushing the app's hash into the peer's contacts makes the friendship mutual, which
        // profileSeenBy relies on at the end of the test.
        befriend(bea, ann);

        // Request code 1 routes the image to the profile picture.
        pick(main, 1, image("face.png", "png", 0xff3366cc));
        Harness.waitUntil("the profile picture notice", () -> "Profile picture updated!".equals(banner(main)));
        ImageView picture = (ImageView) main.findViewById(R.id.profile_picture);
        // Polling for the 65-pixel width waits for the rounded bitmap, not for any drawable that
        // may be set earlier.
        Harness.waitUntil("the rounded profile picture", () -> bitmap(picture) != null && bitmap(picture).getWidth() == 65);
        assertRound(bitmap(picture));

        ViewPager pager = (ViewPager) main.findViewById(R.id.profile_pictures);
        // Request code 2 routes the image to the cover photos; this one is stored upside down and
        // needs its EXIF orientation applied.
        pick(main, 2, upsideDownPhoto());
        // The banner alone is not enough: uploaded only counts photos that have a file id, so this
        // also waits for the server's acknowledgement.
        Harness.waitUntil("the cover photo notice", () -> "Photo uploaded successfully.".equals(banner(main)) && uploaded(ann) == 1);
        // The server has the photo upright: landscape (decoded at half size), blue half on top.
        BufferedImage sent = ImageIO.read(new URL(AppUtilities.getProfileBackgroundFullPhotoUri(
                PhotoManager.getInstance().getUserPhotos(ann).get(0).getImageFileId()).toString()));
        // The 120x80 source arrives as 60x40, so it kept its landscape shape through the
        // 180-degree turn.
        assertEquals("60x40", sent.getWidth() + "x" + sent.getHeight());
        // The low byte of an RGB int is blue and bits 16 to 23 are red; at (30, 5), near the top,
        // blue beating red proves the blue half, stored at the bottom, was rotated up. The message
        // prints the pixel in hex when it fails.
        assertTrue(Integer.toHexString(sent.getRGB(30, 5)), (sent.getRGB(30, 5) & 0xff) > (sent.getRGB(30, 5) >> 16 & 0xff));
        pick(main, 2, image("hill.png", "png", 0xffcc6633));
        // The adapter count and the upload count can change at different times, so both conditions
        // are checked in one wait.
        Harness.waitUntil("two uploaded cover photos in the header", () -> uploaded(ann) == 2 && pager.getAdapter().getCount() == 2);
        // A page can exist before its image has loaded from the server, so the bitmap is waited
        // for separately.
        Harness.waitUntil("a cover photo from the image server", () -> pager.getChildCount() > 0
                && bitmap((ImageView) pager.getChildAt(0)) != null);

        // The profile is read back as the peer sees it, which confirms that the server, not just
        // the local store, has the uploads.
        Map<String, Object> profile = profileSeenBy(bea, ann);
        assertEquals(UserSettings.getInstance().getProfilePicture(), profile.get("profile_picture_file"));
        assertEquals(2, ((List<?>) profile.get("photos")).size());
    }

    /**
     * Here the roles swap: the peer uploads everything before the app's user exists, and the app
     * only browses.
     */
    @Test
    public void aFriendSeesThePhotosOnTheProfileAndIsNotOfferedTheDelete() throws Exception {
        Harness.Peer ann = Harness.Peer.signUp("Ann");
        upload(ann, "profile", image("face.png", "png", 0xff3366cc));
        upload(ann, "photo", image("beach.jpg", "jpg", 0xff33cc66));
        upload(ann, "photo", image("hill.png", "png", 0xffcc6633));
        // The app's user signs up with the peer's number, so the peer is in the address book from
        // the start.
        MainActivity main = Harness.signUpApp("Bob", "+44" + ann.phone);
        ContactProfileActivity profile = openProfile(main, ann);

        ImageView picture = (ImageView) profile.findViewById(R.id.contact_profile_image);
        Harness.waitUntil("Ann's rounded profile picture", () -> bitmap(picture) != null && bitmap(picture).getWidth() == 65);
        assertRound(bitmap(picture));
        // Tapping the profile picture starts PhotoActivity; Harness.nextStarted returns that
        // intent so the test can build the activity itself.
        picture.performClick();
        PhotoActivity full = Robolectric.buildActivity(PhotoActivity.class, Harness.nextStarted(PhotoActivity.class)).setup().get();
        // The progress view going away marks the full-size load as finished.
        Harness.waitUntil("the full-size picture", () -> full.findViewById(R.id.progress).getVisibility() == View.GONE);
        // The full picture keeps the source's 120-pixel width, unlike the 65-pixel rounded
        // thumbnail.
        assertEquals(120, bitmap((ImageView) full.findViewById(R.id.photo)).getWidth());

        PhotoViewActivity viewer = openPhoto(profile);
        // The delete control is hidden because the photo belongs to someone else.
        assertEquals(View.GONE, viewer.findViewById(R.id.delete_photo).getVisibility());
        ViewPager pages = (ViewPager) viewer.findViewById(R.id.contact_profile_pictures);
        Harness.waitUntil("the photo from the image server", () -> pages.getChildCount() > 0
                && bitmap((ImageView) pages.getChildAt(0).findViewById(R.id.page_image)) != null);
    }

    @Test
    public void aFriendLikesAndUnlikesAPhotoAndTheOwnerIsTold() throws Exception {
        Harness.Peer ann = Harness.Peer.signUp("Ann");
        // The returned file id is what later like packets are matched against.
        String file = upload(ann, "photo", image("beach.jpg", "jpg", 0xff33cc66));
        MainActivity main = Harness.signUpApp("Bob", "+44" + ann.phone);
        PhotoViewActivity viewer = openPhoto(openProfile(main, ann));
        ImageView heart = (ImageView) viewer.findViewById(R.id.liked_photo);
        long bob = UserSettings.getInstance().getHashedPhone();
        AtomicInteger acks = new AtomicInteger(); // 1018: the server has taken a like
        // Counts each notification it receives; after an increment the returned value is always
        // true.
        NotificationCenter.NotificationCenterDelegate ackSeen = (id, args) -> acks.incrementAndGet() > 0;
        NotificationCenter.getInstance().addObserver(ackSeen, 1018);

        // The count and the heart drawable are asserted straight after the tap without waiting, so
        // the screen updates before any server round trip.
        heart.performClick();
        assertEquals("1 Like", ((TextView) viewer.findViewById(R.id.total_likes)).getText().toString());
        assertEquals(R.drawable.liked, shadowOf(heart.getDrawable()).getCreatedFromResId());
        // The peer waits for a photos/like packet whose body names this file, skipping packets
        // about other files.
        Map<String, Object> like = ann.body(ann.await("photos", "like", p -> file.equals(ann.body(p).get("file_id"))));
        assertEquals(1, like.get("status"));
        assertEquals("Bob", like.get("username"));
        assertEquals(bob, ((Number) like.get("user_hashed_phone")).longValue());
        // Exactly one acknowledgement is expected for the single like.
        Harness.waitUntil("the server's answer", () -> acks.get() == 1);

        // A second tap on the same heart reverses the like.
        heart.performClick();
        // The text switches to the plural form at zero: "1 Like" becomes "0 Likes".
        assertEquals("0 Likes", ((TextView) viewer.findViewById(R.id.total_likes)).getText().toString());
        assertEquals(R.drawable.like, shadowOf(heart.getDrawable()).getCreatedFromResId());
        // Status 0 in the like packet marks the unlike, where the like carried 1.
        assertEquals(0, ann.body(ann.await("photos", "like", p -> file.equals(ann.body(p).get("file_id")))).get("status"));
    }

    /**
     * The like now flows the other way: the peer likes a photo that the app's user uploaded.
     */
    @Test
    public void theOwnerIsToldOfALikeAndSeesItOnThePhoto() throws Exception {
        Harness.Peer bea = Harness.Peer.signUp("Bea");
        MainActivity main = Harness.signUpApp("Ann", "+44" + bea.phone);
        long ann = UserSettings.getInstance().getHashedPhone();
        befriend(bea, ann);
        pick(main, 2, image("beach.jpg", "jpg", 0xff33cc66));
        Harness.waitUntil("the upload", () -> uploaded(ann) == 1);

        // The file id is read only after the wait, because uploaded counts only photos that have
        // one.
        String file = PhotoManager.getInstance().getUserPhotos(ann).get(0).getImageFileId();
        // The peer sends the like straight to the server with liked = 1, as the app would.
        bea.request("photos", "like", "file_id", file, "liked", 1);
        Harness.waitUntil("the like notice", () -> "Bea likes your photo".equals(banner(main)));

        ((ViewPager) main.findViewById(R.id.profile_pictures)).getChildAt(0).performClick();
        // Tapping the first header page starts the photo viewer for the user's own photos.
        PhotoViewActivity viewer = Robolectric.buildActivity(PhotoViewActivity.class,
                Harness.nextStarted(PhotoViewActivity.class)).setup().get();
        // The viewer loads the count after it opens, so the text is polled rather than asserted
        // once.
        Harness.waitUntil("the like count", () -> "1 Like".equals(((TextView) viewer.findViewById(R.id.total_likes)).getText().toString()));
    }

    /**
     * The delete is tried twice: cancelling the dialog must leave both photos, and confirming must
     * remove one.
     */
    @Test
    public void theOwnerDeletesAPhotoAfterConfirming() throws Exception {
        Harness.Peer bea = Harness.Peer.signUp("Bea");
        MainActivity main = Harness.signUpApp("Ann", "+44" + bea.phone);
        long ann = UserSettings.getInstance().getHashedPhone();
        befriend(bea, ann);
        pick(main, 2, image("beach.jpg", "jpg", 0xff33cc66));
        Harness.waitUntil("the first upload", () -> uploaded(ann) == 1);
        pick(main, 2, image("hill.png", "png", 0xffcc6633));
        ViewPager header = (ViewPager) main.findViewById(R.id.profile_pictures);
        Harness.waitUntil("both uploads", () -> uploaded(ann) == 2 && header.getAdapter().getCount() == 2);

        // The viewer opens from the user's own header, so its delete control is offered here.
        header.getChildAt(0).performClick();
        PhotoViewActivity viewer = Robolectric.buildActivity(PhotoViewActivity.class,
                Harness.nextStarted(PhotoViewActivity.class)).setup().get();
        ViewPager pages = (ViewPager) viewer.findViewById(R.id.contact_profile_pictures);
        Harness.waitUntil("the photos", () -> pages.getAdapter().getCount() == 2);

        viewer.findViewById(R.id.delete_photo).performClick();
        // Harness.shownAlert returns the dialog the delete tap raised.
        AlertDialog confirm = Harness.shownAlert();
        assertEquals("Are you sure you want to delete this photo?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // After cancelling, both pages must still be there.
        Harness.waitUntil("the photos after cancel", () -> pages.getAdapter().getCount() == 2);

        viewer.findViewById(R.id.delete_photo).performClick();
        // Confirming this time should remove the photo.
        Harness.shownAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The viewer's adapter drops from 2 to 1 before the server is checked.
        Harness.waitUntil("one photo left", () -> pages.getAdapter().getCount() == 1);
        // The wait's condition cannot throw a checked exception, so a failed profile request is
        // rethrown as AssertionError and fails the test.
        Harness.waitUntil("the delete on the server", () -> {
            try {
                return ((List<?>) profileSeenBy(bea, ann).get("photos")).size() == 1;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    // ---- helpers ----

    /** Opens the friend's profile from the main screen once the friend list has them with their photos. */
    private static ContactProfileActivity openProfile(MainActivity main, Harness.Peer friend) throws Exception {
        // Befriending is done here, after the app signed up, because it needs the app's own hashed
        // phone.
        befriend(friend, UserSettings.getInstance().getHashedPhone());
        // The profile is only opened once PhotoManager holds the friend's photos, so the header
        // has something to show.
        Harness.waitUntil("the friend's photos", () -> PhotoManager.getInstance().getUserPhotos(friend.hash).size() > 0);
        main.showContactProfile(friend.hash);
        ContactProfileActivity profile = Robolectric.buildActivity(ContactProfileActivity.class,
                Harness.nextStarted(ContactProfileActivity.class)).setup().get();
        ViewPager pager = (ViewPager) profile.findViewById(R.id.contact_profile_photos);
        // The count is read after that wait, so the header must show every stored photo, not just
        // the first to arrive.
        int count = PhotoManager.getInstance().getUserPhotos(friend.hash).size();
        Harness.waitUntil("the photos in the header", () -> pager.getAdapter().getCount() == count && pager.getChildCount() > 0);
        return profile;
    }

    /** Taps the first photo of the profile header and opens the full-screen viewer. */
    private static PhotoViewActivity openPhoto(ContactProfileActivity profile) {
        ((ViewPager) profile.findViewById(R.id.contact_profile_photos)).getChildAt(0).performClick();
        // The viewer is built from the intent the tap started, as Android would do on its own.
        PhotoViewActivity viewer = Robolectric.buildActivity(PhotoViewActivity.class,
                Harness.nextStarted(PhotoViewActivity.class)).setup().get();
        ViewPager pages = (ViewPager) viewer.findViewById(R.id.contact_profile_pictures);
        // The viewer loads its photos after creation, so callers get it only once its pager has at
        // least one page.
        Harness.waitUntil("the photos in the viewer", () -> pages.getAdapter().getCount() > 0);
        return viewer;
    }

    /** The user's photos that the server has taken. */
    private static int uploaded(long hash) {
        // A Photo with no file id is left out: one acknowledged photo and one still pending gives
        // 1.
        int n = 0;
        for (Photo photo : PhotoManager.getInstance().getUserPhotos(hash)) {
            if (photo.getImageFileId() != null) n++;
        }
        return n;
    }

    /** The peer uploads an image file over HTTP as the app does; returns its file id. */
    private static String upload(Harness.Peer peer, String type, File file) throws Exception {
        // The bytes go up with the x-upload-type header set to "profile" or "photo", which decides
        // where the server files them.
        return peer.upload(Files.readAllBytes(file.toPath()), "x-upload-type", type);
    }

    /** Corners transparent, centre opaque: the circle the code asks for. */
    private static void assertRound(Bitmap bitmap) {
        // The unsigned shift keeps the alpha byte positive: an opaque pixel such as 0xff3366cc
        // gives 0xff rather than the -1 a signed shift would give.
        assertEquals(0, bitmap.getPixel(0, 0) >>> 24);
        // The centre pixel must be fully opaque while the corner is fully transparent.
        assertEquals(0xff, bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) >>> 24);
    }

    /**
     * Pushes a one-entry address book as the peer, listing the given hash as a phone number under
     * a made-up name, which makes the peer and that user friends.
     */
    private static void befriend(Harness.Peer peer, long hash) throws Exception {
        Map<String, Object> entry = new HashMap<>();
        entry.put("name", "Contact " + hash);
        entry.put("phone", "" + hash);
        List<Object> book = new ArrayList<>();
        book.add(entry);
        peer.request("contacts", "push", "contacts", book);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> profileSeenBy(Harness.Peer peer, long hash) throws Exception {
        // Asks the server, as the peer, for the contact info of the given hash and returns its
        // "profile" map; the unchecked cast assumes the body's shape.
        return (Map<String, Object>) peer.body(peer.request("contacts", "info", "hash", "" + hash)).get("profile");
    }

    /** A small image file of one colour, as a gallery would hold it. */
    private static File image(String name, String format, int argb) throws Exception {
        // TYPE_INT_RGB drops the alpha byte of argb, so every file written here is opaque.
        BufferedImage img = new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 120; x++) {
            for (int y = 0; y < 80; y++) {
                img.setRGB(x, y, argb);
            }
        }
        // Each file gets its own temporary directory, so two images with the same name never
        // overwrite each other.
        File file = new File(Files.createTempDirectory("gallery").toFile(), name);
        // ImageIO names the JPEG writer "jpeg", so "jpg" is mapped before writing.
        ImageIO.write(img, format.equals("jpg") ? "jpeg" : format, file);
        return file;
    }

    /** A landscape photo taken upside down: stored red above blue, with EXIF orientation 180. */
    private static File upsideDownPhoto() throws Exception {
        BufferedImage img = new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 120; x++) {
            for (int y = 0; y < 80; y++) {
                // Rows 0 to 39 are red and rows 40 to 79 are blue; only a correct 180-degree turn
                // puts blue on top.
                img.setRGB(x, y, y < 40 ? 0xcc3333 : 0x3333cc);
            }
        }
        File file = new File(Files.createTempDirectory("gallery").toFile(), "beach.jpg");
        ImageIO.write(img, "jpeg", file);
        ExifInterface exif = new ExifInterface(file.getPath());
        // The orientation goes into the file's EXIF tags only; the pixels stay as stored, so the
        // app has to read the tag to show the photo upright.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_180);
        // saveAttributes writes the tag back into the JPEG file that was just created.
        exif.saveAttributes();
        return file;
    }

    /** The gallery hands the picked image back to the main screen (1 = profile picture, 2 = cover photo). */
    private static void pick(MainActivity main, int requestCode, File file) {
        // Calls onActivityResult directly with a file Uri, as a gallery would return it, so no
        // real picker is started.
        main.onActivityResult(requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private static String banner(Activity activity) {
        TextView text = (TextView) activity.findViewById(R.id.in_app_notification_text);
        // Returns null until the notification view exists, so callers compare with the expected
        // text first to avoid a null dereference.
        return text == null ? null : text.getText().toString();
    }

    private static Bitmap bitmap(ImageView view) {
        Drawable d = view.getDrawable();
        // Gives null when no drawable is set or it is not a BitmapDrawable, which lets the waits
        // keep polling until a real bitmap arrives.
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }
}
