/*
 * Answers the contact queries of the add-from-contacts screen from rows kept in a static list.
 * install replaces that list and registers the provider under the contacts authority, so a test
 * calls it before opening the screen. A query on the contacts table lists every contact, with its
 * list index as id. Any other URI gets the phones or e-mails of the contact whose id is the first
 * selection argument. Writes throw UnsupportedOperationException.
 */
package com.elsanor.activities.addcontacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/** The phone's address book for the tests: contacts, their numbers and e-mail addresses. */
public class FakeContacts extends ContentProvider {

    /**
     * Static, so the instance Robolectric creates reads what install stored. It is cleared on each
     * install, so an earlier test's contacts are dropped.
     */
    private static final List<String[]> contacts = new ArrayList<>();

    /** Installs the provider with these contacts, each {name, phones, e-mails} ("," between). */
    public static void install(String[]... people) {
        contacts.clear();
        for (String[] person : people) {
            contacts.add(person);
        }
        Robolectric.setupContentProvider(FakeContacts.class, "com.android.contacts");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        if (uri.equals(Contacts.CONTENT_URI)) {
            MatrixCursor cursor = new MatrixCursor(new String[] {Contacts._ID, Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER});
            for (int i = 0; i < contacts.size(); i++) {
                // The id is the list index as text, which query later parses back from args[0].
                // HAS_PHONE_NUMBER is "1" only for a non-empty phones field: Zoe's "+1 555 0100"
                // gives "1", Beatrice's "" gives "0".
                cursor.addRow(new Object[] {"" + i, contacts.get(i)[0], contacts.get(i)[1].isEmpty() ? "0" : "1"});
            }
            return cursor;
        }
        boolean phones = uri.equals(Phone.CONTENT_URI);
        MatrixCursor cursor = new MatrixCursor(new String[] {phones ? Phone.NUMBER : Email.ADDRESS});
        // Any URI other than Phone.CONTENT_URI is answered from the e-mail field. Splitting ""
        // yields one empty string, which the check below drops, so a contact with no e-mails gives
        // an empty cursor. args[0] must be an id issued above, or parseInt or get throws.
        for (String value : contacts.get(Integer.parseInt(args[0]))[phones ? 1 : 2].split(",")) {
            if (!value.isEmpty()) {
                cursor.addRow(new Object[] {value});
            }
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
