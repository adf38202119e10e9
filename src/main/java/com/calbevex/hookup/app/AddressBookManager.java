package com.calbevex.hookup.app;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.calbevex.hookup.app.db.ContactManager;
import com.calbevex.hookup.models.UserContact;
import com.calbevex.hookup.util.AppUtilities;
import com.calbevex.hookup.util.Utilities;
import com.calbevex.hookup.websocket.WebSocketManager;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.HashMap;

/**
 * Copies the phone numbers of the device's address book into the contacts table, hashed the way
 * the user's own number is hashed at registration, and has the new ones synced with the server.
 */
public class AddressBookManager {
    private static final String TAG = "AddressBookManager";
    private static AddressBookManager instance;

    public static void init() {
        if (instance == null) {
            instance = new AddressBookManager();
        }
    }

    public static AddressBookManager getInstance() {
        if (instance == null) {
            init();
        }
        return instance;
    }

    public void saveContactsToDb() {
        saveContactsToDb(false);
    }

    /**
     * Runs on the global queue. With force, every contact that is not yet a known user is sent to
     * the server again, not only the ones added since the last sync. The sync itself happens only
     * once the connection is ready; otherwise the login does it (BeepApplication.startApp).
     */
    public void saveContactsToDb(final boolean force) {
        Utilities.globalQueue.postRunnable(new Runnable() {
            @Override
            public void run() {
                try {
                    readAddressBook();
                } catch (Exception e) {
                    AppUtilities.logError(e);
                }
                if (force) {
                    UserSettings.getInstance().setLastSyncId(0);
                }
                if (WebSocketManager.getInstance().isReady()) {
                    WebSocketManager.getInstance().syncContacts();
                }
            }
        });
    }

    /**
     * The region for numbers written without a country code is the one of the user's saved
     * calling code.
     */
    private void readAddressBook() {
        ContentResolver resolver = BeepApplication.applicationContext.getContentResolver();
        HashMap<Long, String> emails = readEmails(resolver);

        String region = null;
        String countryCode = UserSettings.getInstance().getCountryCode();
        if (!TextUtils.isEmpty(countryCode)) {
            region = PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(Integer.parseInt(AppUtilities.stripExceptNumbers(countryCode)));
        }

        Cursor cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                Long contactId = cursor.getLong(0);
                saveContact(contactId, cursor.getString(1), cursor.getString(2), emails.get(contactId), region);
            }
        } finally {
            cursor.close();
        }
    }

    private HashMap<Long, String> readEmails(ContentResolver resolver) {
        HashMap<Long, String> emails = new HashMap<Long, String>();
        Cursor cursor = resolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Email.CONTACT_ID,
                        ContactsContract.CommonDataKinds.Email.ADDRESS}, null, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    if (!emails.containsKey(cursor.getLong(0))) {
                        emails.put(cursor.getLong(0), cursor.getString(1));
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return emails;
    }

    /**
     * Like RegisterActivity: the formatted number is calling code + national number (no "+"), and
     * its hash identifies the contact. Numbers that cannot be parsed are skipped.
     */
    private void saveContact(Long contactId, String name, String rawNumber, String email, String region) {
        if (rawNumber == null) {
            return;
        }
        String number = AppUtilities.stripExceptNumbers(rawNumber, true);
        if (number.length() == 0) {
            return;
        }
        Phonenumber.PhoneNumber phoneNumber;
        try {
            phoneNumber = PhoneNumberUtil.getInstance().parse(number, region);
        } catch (NumberParseException e) {
            BeepApplication.Log(TAG, "Skipping number that cannot be parsed: " + rawNumber);
            return;
        }
        String telNumber = "" + phoneNumber.getNationalNumber();
        String formattedTelNumber = "" + phoneNumber.getCountryCode() + phoneNumber.getNationalNumber();
        Long hashedPhone = AppUtilities.hashValue(formattedTelNumber);

        ContactManager contactManager = ContactManager.getInstance();
        UserContact contact = contactManager.findByHashedPhone(hashedPhone);
        if (contact == null) {
            contact = new UserContact();
            contact.setHashedPhone(hashedPhone);
            fill(contact, contactId, name, telNumber, formattedTelNumber, email);
            contactManager.saveContact(contact);
        } else if (!TextUtils.equals(name, contact.getName()) || !contactId.equals(contact.getContactId())
                || !TextUtils.equals(telNumber, contact.getTelNumber())
                || (email != null && !email.equals(contact.getEmail()))) {
            fill(contact, contactId, name, telNumber, formattedTelNumber, email);
            contactManager.updateContact(contact);
        }
    }

    private void fill(UserContact contact, Long contactId, String name, String telNumber, String formattedTelNumber, String email) {
        contact.setName(name);
        contact.setTelNumber(telNumber);
        contact.setFormattedTelNumber(formattedTelNumber);
        contact.setContactId(contactId);
        if (email != null) {
            contact.setEmail(email);
        }
    }
}
