package com.pelvonia.hyperion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvonia.hyperion.activity.AccountSettingActivity;
import com.pelvonia.hyperion.activity.AliasAddressSettingActivity;
import com.pelvonia.hyperion.activity.ChangePasswordActivity;
import com.pelvonia.hyperion.activity.LoginActivity;
import com.pelvonia.hyperion.activity.RegisterAccountActivity;
import com.pelvonia.hyperion.activity.SettingMenuActivity;
import com.pelvonia.hyperion.activity.TwitcalMain;
import com.pelvonia.hyperion.client.TwitcalServer;
import com.pelvonia.hyperion.client.UserAccount;
import com.pelvonia.hyperion.stubs.AppServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

public class AccountTest extends AppTestCase {
	@Test
	public void registerWithTwoAliasesAndRefuseAnAddressInUse() {
		TwitcalMain main = launch();
		register(main, "ann@example.com", "pw1", "ann.home@example.com", "ann.work@example.com");
		UserAccount account = TwitcalServer.defaultServer().account();
		assertEquals("ann@example.com", account.username());
		assertEquals(Arrays.asList("ann.home@example.com", "ann.work@example.com"), account.emails());
		assertTrue(account.isActivated());

		// With an account, the form opens with its aliases, which another user cannot take.
		// Nothing in the app opens the form then; it is started as the menu starts it.
		RegisterAccountActivity again = open(main, new Intent(main, RegisterAccountActivity.class));
		List<EditText> rows = rows(again, R.id.RegisterAccountAliasViewLayout);
		assertEquals("ann.home@example.com", rows.get(0).getText().toString());
		assertEquals("ann.work@example.com", rows.get(1).getText().toString());
		type(again, R.id.RegisterAccountTwitcalUsernameText, "bob@example.com");
		type(again, R.id.RegisterAccountTwitcalPasswordText, "pw2");
		type(again, R.id.RegisterAccountTwitcalVerifyText, "pw2");
		again.endEdit(null);
		assertEquals(main.getString(R.string.Emailaddressalreadyinuse) + "|ann.home@example.com", dialog());
		assertFalse(again.isFinishing());
	}

	@Test
	public void signInWrongPasswordAndNewPassword() {
		TwitcalMain main = launch();
		register(main, "cid@example.com", "pw1");
		LoginActivity login = login(main);
		type(login, R.id.GoogleAccountPasswordText, "wrong");
		login.endEdit(null);
		assertEquals(main.getString(R.string.Invalidtwitcalusernameorpassword) + "|", dialog());

		login.findViewById(R.id.GoogleAccountLoginLayout).performClick();
		assertEquals("|" + main.getString(R.string.Anewpasswordhasbeensent), dialog());
		List<String> mails = AppServer.get().mails("cid@example.com");
		String password = mails.get(mails.size() - 1).replace("Your new password: ", "");

		type(login, R.id.GoogleAccountPasswordText, password);
		login.endEdit(null);
		waitUntil(login::isFinishing);
		assertEquals(password, TwitcalServer.defaultServer().account().password());
	}

	@Test
	public void changePasswordRefusingAWrongOldOne() {
		TwitcalMain main = launch();
		register(main, "dee@example.com", "pw1");
		AccountSettingActivity settings = accountSetting(main);
		settings.startChangePassword(null);
		ChangePasswordActivity change = open(settings, null);
		type(change, R.id.ChangePasswordOldText, "wrong");
		type(change, R.id.ChangePasswordNewText, "pw2");
		type(change, R.id.ChangePasswordVerifyText, "pw2");
		change.endEdit(null);
		assertEquals("|" + main.getString(R.string.Invalidcurrentpassword), dialog());

		type(change, R.id.ChangePasswordOldText, "pw1");
		change.endEdit(null);
		waitUntil(change::isFinishing);
		// The server now takes the new password and refuses the old one.
		LoginActivity login = login(main);
		type(login, R.id.GoogleAccountPasswordText, "pw1");
		login.endEdit(null);
		assertEquals(main.getString(R.string.Invalidtwitcalusernameorpassword) + "|", dialog());
		type(login, R.id.GoogleAccountPasswordText, "pw2");
		login.endEdit(null);
		waitUntil(login::isFinishing);
	}

	@Test
	public void setAliasAddresses() {
		TwitcalMain main = launch();
		register(main, "eve@example.com", "pw1", "eve.old@example.com");
		AccountSettingActivity settings = accountSetting(main);
		settings.startAliasAddressSetting(null);
		ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
		Activity alias = Robolectric.buildActivity(AliasAddressSettingActivity.class, request.intent)
			.setup().get();
		List<EditText> rows = rows(alias, R.id.EditAddressViewLayout);
		assertEquals("eve.old@example.com", rows.get(0).getText().toString());
		rows.get(0).setText("eve.new@example.com");
		alias.findViewById(R.id.EditAddressNewAddressLayout).performClick();
		rows(alias, R.id.EditAddressViewLayout).get(1).setText("eve.job@example.com");
		alias.findViewById(R.id.EditAddressOKButton).performClick();
		shadowOf(settings).receiveResult(request.intent, shadowOf(alias).getResultCode(),
			shadowOf(alias).getResultIntent());
		waitUntil(settings::isFinishing);
		assertEquals(Arrays.asList("eve.new@example.com", "eve.job@example.com"),
			TwitcalServer.defaultServer().account().emails());
	}

	@Test
	public void activationPromptForAnAccountNotActivated() {
		AppServer.get().addUser("fay@example.com", "pw1");
		TwitcalMain main = launch();
		register(main, "gil@example.com", "pw1");
		LoginActivity login = login(main);
		type(login, R.id.GoogleAccountUsernameText, "fay@example.com");
		type(login, R.id.GoogleAccountPasswordText, "pw1");
		login.endEdit(null);
		waitUntil(() -> visibleDialog() != null);
		AlertDialog prompt = visibleDialog();
		assertEquals(main.getString(R.string.AccountNotActivated), shadowOf(prompt).getTitle().toString());
		assertFalse(TwitcalServer.defaultServer().account().isActivated());
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(login::isFinishing);
		assertTrue(TwitcalServer.defaultServer().account().isActivated());
	}

	/** Opens a row of the settings menu, started from the main screen. */
	static <T extends Activity> T menu(TwitcalMain aMain, int aRow) {
		aMain.startSetting(null);
		SettingMenuActivity menu = open(aMain, null);
		menu.getListView().performItemClick(null, aRow, aRow);
		return open(menu, null);
	}

	/** Registers through the settings menu's Account row, on a phone without an account. */
	static void register(TwitcalMain aMain, String aName, String aPassword, String... aAliases) {
		RegisterAccountActivity reg = menu(aMain, 0);
		type(reg, R.id.RegisterAccountTwitcalUsernameText, aName);
		type(reg, R.id.RegisterAccountTwitcalPasswordText, aPassword);
		type(reg, R.id.RegisterAccountTwitcalVerifyText, aPassword);
		for (String alias : aAliases) {
			reg.newAddressClicked(null);
			List<EditText> rows = rows(reg, R.id.RegisterAccountAliasViewLayout);
			rows.get(rows.size() - 1).setText(alias);
		}
		reg.endEdit(null);
		waitUntil(reg::isFinishing);
	}

	static LoginActivity login(TwitcalMain aMain) {
		AccountSettingActivity settings = accountSetting(aMain);
		settings.startLoginSetting(null);
		return open(settings, null);
	}

	static AccountSettingActivity accountSetting(TwitcalMain aMain) {
		return menu(aMain, 0);
	}

	/** Starts aIntent from aFrom, or follows the activity aFrom started last. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T open(Activity aFrom, Intent aIntent) {
		if (aIntent != null)
			aFrom.startActivity(aIntent);
		Intent next = shadowOf(aFrom).getNextStartedActivity();
		try {
			return (T) Robolectric.buildActivity(
				(Class<T>) Class.forName(next.getComponent().getClassName()), next).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	static void type(Activity aActivity, int aId, String aText) {
		((EditText) aActivity.findViewById(aId)).setText(aText);
	}

	static List<EditText> rows(Activity aActivity, int aParentId) {
		List<EditText> rows = new ArrayList<EditText>();
		ViewGroup parent = aActivity.findViewById(aParentId);
		for (int i = 0; i < parent.getChildCount(); i++) {
			View text = parent.getChildAt(i).findViewById(R.id.AddressRowText);
			if (text != null)
				rows.add((EditText) text);
		}
		return rows;
	}

	static AlertDialog visibleDialog() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d != null && d.isShowing() && !(d instanceof ProgressDialog) ? d : null;
	}

	/** Waits for an alert, returns its "title|message" and closes it. */
	static String dialog() {
		waitUntil(() -> visibleDialog() != null);
		AlertDialog d = visibleDialog();
		CharSequence title = shadowOf(d).getTitle();
		TextView message = d.findViewById(android.R.id.message);
		d.dismiss();
		return (title == null ? "" : title) + "|"
			+ (message == null || message.getText() == null ? "" : message.getText());
	}

	static void waitUntil(BooleanSupplier aCondition) {
		long end = System.currentTimeMillis() + 15000;
		while (!aCondition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
