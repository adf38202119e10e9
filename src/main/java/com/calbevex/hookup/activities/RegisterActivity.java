/*
 * Collects and checks the phone number used for registration. On creation it binds the views,
 * starts the application's phone and country lookups and shows the current country's name and call
 * prefix; a FOUND_PHONE event fills in the number. The login button prefixes the call code, parses
 * and validates the number with libphonenumber, and asks the user to confirm the international
 * form. On confirmation it saves the country, the numbers and a hash of the formatted number in
 * user settings, then starts the application's registration.
 */
package com.calbevex.hookup.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.BidiFormatter;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calbevex.hookup.R;
import com.calbevex.hookup.app.Events;
import com.calbevex.hookup.app.UserSettings;
import com.calbevex.hookup.util.AppUtilities;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

public class RegisterActivity extends BaseActivity implements View.OnClickListener
{

    private LinearLayout linearLayout2;
    private Button       loginButton;
    private EditText     phoneNumber;
    private TextView     countryName;
    private TextView     countryCode;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        linearLayout2 = (LinearLayout) findViewById(R.id.linearLayout2);
        loginButton = (Button) findViewById(R.id.loginButton);
        phoneNumber = (EditText) findViewById(R.id.phoneNumber);
        countryName = (TextView) findViewById(R.id.countryName);
        countryCode = (TextView) findViewById(R.id.countryCode);

        // Only the login button gets this activity as its click listener here.
        loginButton.setOnClickListener(this);

        clearTop();
        phoneNumber.setHintTextColor(ColorStateList.valueOf(getResources().getColor(R.color.deep_color)));
        phoneNumber.setTextColor(ColorStateList.valueOf(getResources().getColor(R.color.deep_color)));
        // Starts empty; a FOUND_PHONE event can fill it in later.
        phoneNumber.setText("");
        application.findPhone();
        application.findCountry();
        setDefaults();
    }


    private void setDefaults()
    {
        // With no current country known, both texts keep whatever they already show.
        if (application.getCurrentCountry() != null) {
            countryName.setText(application.getCurrentCountry().getTitle());
            countryCode.setText("+" + application.getCurrentCountry().getCallPrefix());
        }
    }


    public void onMainThreadEvent(Events.AppEvent event)
    {
        // Only FOUND_PHONE is acted on; the number is taken from the "phone" entry of the event
        // data.
        if (event.getEventType() == Events.AppEventType.FOUND_PHONE) {
            phoneNumber.setText(event.getDataMap().stringValueForKey("phone"));
        }
    }


    @Override
    protected void onResume()
    {
        super.onResume();
        // Reapplied on resume, so a current country changed while this screen was hidden is shown
        // on return.
        setDefaults();
    }


    @Override
    protected void onStart()
    {
        super.onStart();
    }


    @Override
    public void onClick(View view)
    {
        // Both country views open the country list, and the login button starts registration;
        // other ids are ignored.
        switch (view.getId()) {
            case R.id.countryCode:
                showCountryList();
                break;
            case R.id.countryName:
                showCountryList();
                break;
            case R.id.loginButton:
                startRegister();
                break;
            default:
                break;
        }
    }


    private void showCountryList()
    {
        Intent myIntent = new Intent(this, SelectCountryActivity.class);
        startActivity(myIntent);
    }


    private void startRegister()
    {
        String phone = phoneNumber.getText().toString();
        // Empty input only shows the required-number alert and stops.
        if (phone.length() == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage
                    (application.getString(R.string.phone_required));
            AlertDialog alert = builder.create();

            alert.setCanceledOnTouchOutside(true);
            alert.show();
        } else {
            // Builds the full number from the call prefix and the typed digits; for example,
            // prefix 1 and input "5551234" give "+15551234". The country ISO code is passed as the
            // default region for parsing.
            phone = "+" + application.getCurrentCountry().getCallPrefix() + phone;
            Log.d("Register", "Registering with phone: " + phone);
            try {
                final Phonenumber.PhoneNumber number =
                        PhoneNumberUtil.getInstance().parse(phone,
                                application.getCurrentCountry().getIso());
                // Checks the parsed number against the numbering rules of its region; a number
                // that parses can still fail here.
                if (PhoneNumberUtil.getInstance().isValidNumber(number)) {
                    // The resource text holds literal backslash-n sequences, which are turned into
                    // newlines. The {0} slot gets the international format wrapped by
                    // BidiFormatter so it reads correctly inside right-to-left text.
                    String confirm =
                            application.getString(R.string.confirm_phone_number).replace("\\n",
                                    "\n").replace("{0}", BidiFormatter.getInstance().unicodeWrap(PhoneNumberUtil
                                    .getInstance().format(number, PhoneNumberUtil
                                            .PhoneNumberFormat.INTERNATIONAL)));

                    AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(confirm)
                                                                               .setPositiveButton(
                            R.string.ok, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    // Save Settings
                                    UserSettings.getInstance().saveCountryCode(""+application
                                            .getCurrentCountry()
                                            .getCallPrefix());
                                    UserSettings.getInstance().saveCountry(application
                                            .getCurrentCountry()
                                            .getTitle());
                                    // The national number is stored without the prefix. The
                                    // formatted number is the prefix followed by the national
                                    // digits with no plus: prefix 1 and national 5551234 give
                                    // "15551234".
                                    UserSettings.getInstance().saveTelNumber(""+number
                                            .getNationalNumber());
                                    UserSettings.getInstance().saveFormattedTelNumber
                                            (""+application.getCurrentCountry().getCallPrefix()+number
                                    .getNationalNumber());
                                    // The hash is computed from the formatted number saved just
                                    // above, so that save has to come first.
                                    UserSettings.getInstance().saveHashedPhone(AppUtilities
                                            .hashValue(UserSettings.getInstance()
                                                                   .getFormattedTelNumber()));
                                    application.startRegister();
                                }
                            }).setNegativeButton(R.string.cancel, new DialogInterface
                            .OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            //do nothing
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.setCanceledOnTouchOutside(true);
                    alert.show();
                } else {
                    // A number that parses but fails validation is shown back to the user in
                    // international format.
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(this).setMessage
                            (application.getString(R.string.invalid_phone).replace("{0}",
                                    PhoneNumberUtil.getInstance().format(number,
                                            PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL)));
                    AlertDialog alert1 = builder1.create();
                    alert1.setCanceledOnTouchOutside(true);
                    alert1.show();
                }
            } catch (NumberParseException e) {
                logError(e);
                // Input that is no number at all gets the same alert, with the text as entered.
                AlertDialog alert2 = new AlertDialog.Builder(this).setMessage(application.getString(
                        R.string.invalid_phone).replace("{0}", phone)).create();
                alert2.setCanceledOnTouchOutside(true);
                alert2.show();
            }
        }
    }
}
