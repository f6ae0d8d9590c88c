/*
 * Launches the system contact picker and later turns its result into the contact's first email
 * address. The caller hands the Intent returned to onActivityResult to _getMailAddressFrom, which
 * reads the picked contact's _ID and then queries the Email data table by CONTACT_ID.
 */
package com.pelvonia.hyperion.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

public class ContactUtil5 extends ContactUtil {
	@Override
	public void _startPickContactActivity(Activity activity, int requestCode) {
		Uri contactUri = ContactsContract.Contacts.CONTENT_URI;

		Intent intent = new Intent(Intent.ACTION_PICK, contactUri);
		activity.startActivityForResult(intent, requestCode);
	}

	@Override
	public String _getMailAddressFrom(Activity activity, Intent data) {
		Cursor cursor = null;
		try {
			Uri contactUri = data.getData();
			Cursor contact = activity.managedQuery(contactUri, null, null, null, null);
			// A picked URI that matches no row yields null rather than an exception.
			if(contact.moveToFirst() == false) {
				return null;
			}
			
			String id = contact.getString(contact.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
			
			ContentResolver cr = activity.getContentResolver();
			// finally closes only this Email cursor; the managed contact cursor is left to the
			// activity.
			cursor = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?", new String[]{id}, null);
			// A contact without email rows gives null; with several, only the first row in
			// provider order is read, since no sort order is passed.
			if(cursor.moveToFirst() == false) {
				return null;
			}
			return cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.DATA));
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
	}
}
