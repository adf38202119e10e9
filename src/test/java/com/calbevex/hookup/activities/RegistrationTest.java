package com.calbevex.hookup.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calbevex.hookup.Harness;
import com.calbevex.hookup.R;
import com.calbevex.hookup.app.Country;
import com.calbevex.hookup.app.UserSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import java.util.Arrays;
import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 2 and 3: a new user picks a country, registers a number, activates it and logs in, and
 * the profile setup opens.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    @Test
    public void newUserRegistersActivatesAndReachesProfileSetup() throws Exception {
        Harness.server();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // The Facebook SDK's ad-id lookup binds a Play service that Robolectric connects with a null binder.
        app.declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        Robolectric.buildActivity(StartUpActivity.class).setup();
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, app.getNextStartedActivity()).setup().get();

        intro.findViewById(R.id.intro_button).performClick();
        ActivityController<RegisterActivity> register =
                Robolectric.buildActivity(RegisterActivity.class, app.getNextStartedActivity()).setup();

        register.get().findViewById(R.id.countryName).performClick();
        SelectCountryActivity select =
                Robolectric.buildActivity(SelectCountryActivity.class, app.getNextStartedActivity()).setup().get();
        int uk = Arrays.asList(Country.COUNTRIES).indexOf(findCountry("gb"));
        ((ListView) select.findViewById(R.id.contacts_list_view)).performItemClick(null, uk, uk);
        assertTrue(select.isFinishing());
        register.pause().resume();
        assertEquals("+44", ((TextView) register.get().findViewById(R.id.countryCode)).getText().toString());

        String phone = "790" + String.format("%07d", new Random().nextInt(10000000));
        ((EditText) register.get().findViewById(R.id.phoneNumber)).setText(phone);
        register.get().findViewById(R.id.loginButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        final TextView introText = (TextView) intro.findViewById(R.id.intro_text);
        Harness.waitUntil("the verification step", () -> !UserSettings.getInstance().getRegistrationCode().isEmpty()
                && introText.getText().toString().contains(UserSettings.getInstance().getRegistrationCode()));
        assertEquals("44" + phone, UserSettings.getInstance().getFormattedTelNumber());

        intro.findViewById(R.id.intro_button).performClick();
        final Intent[] setup = new Intent[1];
        Harness.waitUntil("the profile setup", () -> {
            Intent next;
            while ((next = app.getNextStartedActivity()) != null) {
                if (next.getComponent().getClassName().equals(ProfileSetupActivity.class.getName())) {
                    setup[0] = next;
                }
            }
            return setup[0] != null;
        });
        assertTrue(UserSettings.getInstance().isActivated());
        assertTrue(intro.isFinishing());
    }

    private static Country findCountry(String iso) {
        for (Country country : Country.COUNTRIES) {
            if (country.getIso().equals(iso)) {
                return country;
            }
        }
        throw new AssertionError(iso);
    }
}
