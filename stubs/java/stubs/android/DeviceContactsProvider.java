package stubs.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * Test-only stand-in for the phone's contacts provider (ContactsContract) under Robolectric. It
 * answers the email-rows query of util/GetContacts (Email.CONTENT_URI: _id, display name, address)
 * from the contacts a test puts in with {@link #install}.
 */
public class DeviceContactsProvider extends ContentProvider {

    private static final List<String[]> contacts = new ArrayList<String[]>();

    /** Registers the provider under the contacts authority with these (name, email) pairs. */
    public static void install(String... namesAndEmails) {
        contacts.clear();
        for (int i = 0; i + 1 < namesAndEmails.length; i += 2) {
            contacts.add(new String[]{namesAndEmails[i], namesAndEmails[i + 1]});
        }
        Robolectric.setupContentProvider(DeviceContactsProvider.class, ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Selection, its arguments and the sort order are ignored and every installed contact is
        // returned; a URI outside the email rows gives null, whereas the device's contacts
        // provider filters, sorts and serves its other tables too.
        if (!uri.toString().startsWith(ContactsContract.CommonDataKinds.Email.CONTENT_URI.toString())) {
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        for (int row = 0; row < contacts.size(); row++) {
            Object[] values = new Object[projection.length];
            for (int col = 0; col < projection.length; col++) {
                String name = projection[col];
                if (ContactsContract.CommonDataKinds.Email._ID.equals(name)) {
                    values[col] = row + 1;
                } else if (ContactsContract.CommonDataKinds.Email.DATA.equals(name)
                        || ContactsContract.CommonDataKinds.Email.ADDRESS.equals(name)) {
                    values[col] = contacts.get(row)[1];
                } else if (name.startsWith(ContactsContract.Contacts.DISPLAY_NAME)) {
                    values[col] = contacts.get(row)[0];
                }
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return ContactsContract.CommonDataKinds.Email.CONTENT_TYPE;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Nothing is stored in this stub: insert gives null, and delete and update report zero
        // rows, unlike the device's contacts provider.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
