/*
 * Reads every email row from the contacts provider, turns each into a JSON object with email,
 * firstName and lastName, and collects them into one array. The display-name column is chosen by
 * platform level, and names are split at the first space.
 */
package com.ixdetor.android.ixdetor.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.provider.ContactsContract;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import us.zaped.android.util.log.L;

public class GetContacts {

	public JSONArray getNameEmailDetails(Context c) {
		JSONArray contacts = new JSONArray();
		ContentResolver cr = c.getContentResolver();
		// Column order matters: index 1 is read as the name and index 2 as the email below, while
		// the id at index 0 is never read.
		final String[] PROJECTION = new String[]{
				ContactsContract.CommonDataKinds.Email._ID,
				(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)?
						ContactsContract.CommonDataKinds.Email.DISPLAY_NAME_PRIMARY:
						ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Email.DATA
		};
		String order = null;
		String filter = null;
		// Null selection and order return every email row, so a contact with two addresses yields
		// two entries.
		Cursor cur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
				PROJECTION, filter, null, order);
		if (cur.moveToFirst()) {
			do {
				String name = cur.getString(1);
				String email = cur.getString(2) + "";
				JSONObject contact = new JSONObject();
				try {
					contact.put("email", email);
					// Example: "Ada Lovelace King" gives firstName "Ada" and lastName "Lovelace
					// King", while "Ada" alone gives an empty lastName.
					if (name.indexOf(' ') > -1) {
						contact.put("firstName", name.substring(0, name.indexOf(' ')));
						contact.put("lastName", name.substring(name.indexOf(' ') + 1, name.length()));
					} else {
						contact.put("firstName", name);
						contact.put("lastName", "");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				contacts.put(contact);
				L.d(this.toString(), "getNameEmailDetails()" + name + " " + email);
			} while (cur.moveToNext());
		}
		cur.close();
		return contacts;
	}
}
