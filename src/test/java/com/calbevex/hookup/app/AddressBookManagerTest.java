/*
 * Checks that importing the device address book stores each contact under the same hash a user
 * gets when registering with that number. A fake contacts provider is registered with Robolectric,
 * the country code is set to 44 and the database is opened. Then
 * AddressBookManager.saveContactsToDb runs, and the test waits until a runnable posted after it
 * has run on Utilities.globalQueue. Contacts are then looked up by the hash that registeredHash
 * computes. That way a change to either hashing path that breaks the match shows up here.
 */
package com.calbevex.hookup.app;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.calbevex.hookup.Harness;
import com.calbevex.hookup.app.db.ContactManager;
import com.calbevex.hookup.app.db.DatabaseManager;
import com.calbevex.hookup.models.UserContact;
import com.calbevex.hookup.util.AppUtilities;
import com.calbevex.hookup.util.Utilities;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AddressBookManagerTest {

    /** The device's address book: one person under two spellings, one local, one abroad. */
    public static class AddressBook extends Harness.AddressBook {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Only the phone URI gets the phone rows; every other query, including the email
            // lookup, gets the email cursor below.
            if (uri.equals(Phone.CONTENT_URI)) {
                MatrixCursor phones = new MatrixCursor(new String[]{Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER});
                phones.addRow(new Object[]{7L, "Alice", "+44 7700 900123"});
                // The same contact 7 in national spelling; under country code 44 it normalises to
                // the same number as the row above, so both must end up as one stored contact.
                phones.addRow(new Object[]{7L, "Alice", "07700 900123"});
                // No plus sign, so it can only resolve through the saved country code 44.
                phones.addRow(new Object[]{8L, "Bob", "(020) 7946 0018"});
                // An explicit +1 must keep prefix 1 even though the saved code is 44.
                phones.addRow(new Object[]{9L, "Carol", "+1 (650) 253-0000"});
                return phones;
            }
            // Emails are matched by contact id; only Bob (8) has one, and the test reads it back
            // from his stored contact.
            MatrixCursor emails = new MatrixCursor(new String[]{Email.CONTACT_ID, Email.ADDRESS});
            emails.addRow(new Object[]{8L, "bob@example.com"});
            return emails;
        }
    }

    /** The hash RegisterActivity stores for a user who enters input under the given prefix. */
    private static Long registeredHash(String prefix, String input) throws Exception {
        // Example: prefix 44 and input 7700900123 parse as +447700900123; getNationalNumber gives
        // 7700900123, so the hashed string is "447700900123".
        Phonenumber.PhoneNumber number = PhoneNumberUtil.getInstance().parse("+" + prefix + input, "gb");
        return AppUtilities.hashValue(prefix + number.getNationalNumber());
    }

    @Test
    public void contactsAreHashedLikeTheUsersOwnNumber() throws Exception {
        // Registers the fake under the contacts authority so the app's content resolver queries
        // reach AddressBook.
        Robolectric.buildContentProvider(AddressBook.class).create(ContactsContract.AUTHORITY);
        UserSettings.getInstance().saveCountryCode("44");
        DatabaseManager.init();
        // Counting first lets the final check hold even if the database already has contacts.
        int before = ContactManager.getInstance().getAllContacts().size();

        AddressBookManager.getInstance().saveContactsToDb();
        // Completion is taken as the moment a runnable posted after the import has run on the
        // global queue.
        final CountDownLatch done = new CountDownLatch(1);
        Utilities.globalQueue.postRunnable(new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));

        UserContact alice = ContactManager.getInstance().findByHashedPhone(registeredHash("44", "7700900123"));
        assertNotNull(alice);
        // The stored number is the prefix followed by the national digits, with no plus sign.
        assertEquals("447700900123", alice.getFormattedTelNumber());
        UserContact bob = ContactManager.getInstance().findByHashedPhone(registeredHash("44", "2079460018"));
        assertNotNull(bob);
        assertEquals("bob@example.com", bob.getEmail());
        assertNotNull(ContactManager.getInstance().findByHashedPhone(registeredHash("1", "6502530000")));
        // Both spellings of Alice's number are one row.
        assertEquals(before + 3, ContactManager.getInstance().getAllContacts().size());
    }
}
