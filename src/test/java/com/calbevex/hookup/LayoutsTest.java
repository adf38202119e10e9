/*
 * Inflates every layout file in src/main/res/layout and checks that chosen view ids in chosen
 * layouts exist and are instances of the view classes listed for them. A first pass fills a map
 * from layout id to inflated root and fails, naming the layout, if inflation throws. A second pass
 * looks each listed id up in its layout's root. The name helper turns resource ints back into
 * field names for the failure messages.
 */
package com.calbevex.hookup;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calbevex.hookup.ui.Views.TouchImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    @Test
    public void everyLayoutInflatesWithTheViewTypesTheCodeCastsTo() throws Exception {
        // The layouts are inflated under the AppCompat Light theme, so the theme attributes they
        // refer to resolve against it rather than against the bare application context.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                android.support.v7.appcompat.R.style.Theme_AppCompat_Light_DarkActionBar);
        LayoutInflater inflater = LayoutInflater.from(context);
        Map<Integer, View> roots = new HashMap<>();
        // the app's own layouts (R.layout also holds the support library's)
        for (String file : new File("src/main/res/layout").list()) {
            String name = file.replace(".xml", "");
            // For example, "chat_layout.xml" becomes "chat_layout" and reads R.layout.chat_layout
            // by reflection; a file with no matching field throws NoSuchFieldException.
            int id = R.layout.class.getField(name).getInt(null);
            try {
                // Passing a parent with attachToRoot false lets the root get layout params from a
                // FrameLayout without being attached, so the returned view is the layout's own
                // root.
                roots.put(id, inflater.inflate(id, new FrameLayout(context), false));
            } catch (RuntimeException e) {
                throw new AssertionError("layout " + name + " does not inflate", e);
            }
        }

        // Each row is layout id, view id, expected class. One id can carry a different class per
        // layout: chat_send_button is checked as ImageView in chat_layout and as ImageButton in
        // questions_chat_layout.
        Object[][] casts = {
                {R.layout.activity_register, R.id.linearLayout2, LinearLayout.class},
                {R.layout.activity_register, R.id.loginButton, Button.class},
                {R.layout.activity_register, R.id.phoneNumber, EditText.class},
                {R.layout.profile_setup_layout, R.id.profile_email, EditText.class},
                {R.layout.chat_layout, R.id.chat_list_view, ListView.class},
                {R.layout.chat_layout, R.id.chat_send_button, ImageView.class},
                {R.layout.questions_chat_layout, R.id.chat_send_button, ImageButton.class},
                {R.layout.chat_message_layout_hookup_me_new, R.id.hookup_accept_button, ImageView.class},
                {R.layout.photo_view_layout, R.id.contact_profile_pictures, ViewPager.class},
                {R.layout.photo_gallery_item, R.id.page_image, TouchImageView.class},
                {R.layout.profile_header_layout, R.id.profile_pictures, ViewPager.class},
                {R.layout.contacts_list, R.id.progress, ProgressBar.class},
                {R.layout.contact_list_item, R.id.contact_details_arrow, ImageView.class},
                {R.layout.notification_friends, R.id.contact_details_arrow, ImageView.class},
                {R.layout.notification_hookup, R.id.hookup_accept_button, ImageView.class},
                {R.layout.status_message_list_item, R.id.status_message_check, ImageView.class},
                {R.layout.question_list_item, R.id.question_list_item_answers_count, TextView.class},
                {R.layout.get_lucky_dialog, R.id.get_lucky_button_yes, Button.class},
                {R.layout.group_create_done_layout, R.id.done_button, TextView.class},
        };
        for (Object[] c : casts) {
            // A layout id that is absent from the folder gives no map entry, and this line throws
            // a NullPointerException.
            View view = roots.get(c[0]).findViewById((Integer) c[1]);
            if (view == null) {
                fail(name(R.layout.class, c[0]) + " lacks " + name(R.id.class, c[1]));
            }
            // isInstance accepts subclasses, so a Button passes where TextView is listed and an
            // ImageButton passes where ImageView is listed.
            assertTrue(name(R.layout.class, c[0]) + "/" + name(R.id.class, c[1]) + " is " + view.getClass(),
                    ((Class<?>) c[2]).isInstance(view));
        }
    }

    /**
     * Scans the public fields of the given R class and returns the first whose int equals the
     * value, or the number itself as text when none does.
     */
    private static String name(Class<?> r, Object value) throws IllegalAccessException {
        for (Field f : r.getFields()) {
            if (f.getInt(null) == (Integer) value) return f.getName();
        }
        return String.valueOf(value);
    }
}
