/*
 * Adds contacts to the device contacts provider and returns them to the app's contact pickers as a
 * finished pick would. The recipient editor under calendar sharing and the account registration
 * screen are checked. Each picker start is matched by its request code and ACTION_PICK before the
 * result is handed back.
 */
package com.pelvonia.hyperion;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.EditText;

import com.pelvonia.hyperion.activity.EditRecipientsActivity;
import com.pelvonia.hyperion.activity.RegisterAccountActivity;
import com.pelvonia.hyperion.activity.ShareCalendarActivity;
import com.pelvonia.hyperion.activity.TwitcalMain;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class ContactsTest extends AppTestCase {
	@Test
	public void contactsButtonsFillThePickedContactsFirstAddress() {
		Uri ann = contact("ann@example.com", "ann@work.example.com");
		Uri bob = contact();
		TwitcalMain main = launch();
		ShareCalendarActivity share = openSetting(main, 10, ShareCalendarActivity.class);
		share.startEditRecipients(null);
		EditRecipientsActivity edit = follow(share, EditRecipientsActivity.class);
		edit.findViewById(R.id.EditAddressNewAddressLayout).performClick();
		EditText row = edit.findViewById(R.id.AddressRowText);
		edit.findViewById(R.id.AddressRowPickButton).performClick();
		pick(edit, 3, ann);
		assertEquals("ann@example.com", row.getText().toString());
		edit.findViewById(R.id.AddressRowPickButton).performClick();
		pick(edit, 3, bob);
		assertEquals("ann@example.com", row.getText().toString());

		RegisterAccountActivity reg = openSetting(main, 0, RegisterAccountActivity.class);
		reg.lookupContactList(null);
		pick(reg, 10, ann);
		assertEquals("ann@example.com",
			((EditText) reg.findViewById(R.id.RegisterAccountTwitcalUsernameText)).getText().toString());
	}

	/** Adds a contact with aAddresses to the device's contacts. */
	private static Uri contact(String... aAddresses) {
		// Inserts a contact row, then one email data row per address, keyed by the id taken from
		// the new contact's URI. With no arguments the contact has no addresses.
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues values = new ContentValues();
		values.put(ContactsContract.Contacts.DISPLAY_NAME, "Contact");
		Uri uri = cr.insert(ContactsContract.Contacts.CONTENT_URI, values);
		for (String address : aAddresses) {
			values = new ContentValues();
			values.put(ContactsContract.CommonDataKinds.Email.CONTACT_ID, uri.getLastPathSegment());
			values.put(ContactsContract.CommonDataKinds.Email.DATA, address);
			cr.insert(ContactsContract.Data.CONTENT_URI, values);
		}
		return uri;
	}

	/** Hands aContact back as the picker started from aScreen with aCode does. */
	private static void pick(Activity aScreen, int aCode, Uri aContact) {
		ShadowActivity.IntentForResult request = shadowOf(aScreen).getNextStartedActivityForResult();
		assertEquals(aCode, request.requestCode);
		assertEquals(Intent.ACTION_PICK, request.intent.getAction());
		shadowOf(aScreen).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(aContact));
	}
}
