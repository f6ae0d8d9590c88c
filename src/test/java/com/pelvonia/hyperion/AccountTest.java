/*
 * Robolectric tests for the account flow, driven through the app's own screens against the
 * AppServer stub. They cover registration, sign-out and sign-in, a new password sent by mail,
 * password change, alias addresses, a refusal after rotation, and the activation prompt. Each test
 * starts TwitcalMain with launch and builds its state through the static helpers at the end;
 * AndroidCalendarsTest reuses alerts. Server work finishes later, so the checks wait with waitFor.
 * Alert text is read through dialog(), which also closes the alert so that the next one can be
 * found.
 */
package com.pelvonia.hyperion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContextWrapper;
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
import com.pelvonia.hyperion.activity.TwitcalMain;
import com.pelvonia.hyperion.client.TwitcalServer;
import com.pelvonia.hyperion.client.UserAccount;
import com.pelvonia.hyperion.stubs.AppServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AccountTest extends AppTestCase {
	@Test
	public void registerSignOutAndSignInFromTheRegistration() {
		TwitcalMain main = launch();
		// register waits until the registration screen finishes, so the account exists before the
		// assertion reads it.
		register(main, "ann@example.com", "pw1");
		assertTrue(TwitcalServer.defaultServer().account().isActivated());

		LoginActivity account = login(main);
		// Deleting the account asks for confirmation, and its positive button signs out.
		account.findViewById(R.id.GoogleAccountDeleteAccountLayout).performClick();
		EventEditTest.click(visibleDialog(), AlertDialog.BUTTON_POSITIVE);
		assertNull(TwitcalServer.defaultServer().account());

		// Signed out, the Account row opens the registration again, which refuses the address in
		// use and leads through its Login button to the sign-in.
		RegisterAccountActivity reg = fill(main, "ann@example.com", "pw1");
		reg.endEdit(null);
		// dialog() returns "title|message"; here the refusal text is the title and the address is
		// the message.
		assertEquals(main.getString(R.string.Emailaddressalreadyinuse) + "|ann@example.com", dialog());
		reg.findViewById(R.id.RegisterAccountLoginButton).performClick();
		// The Login button starts LoginActivity, which follow returns.
		LoginActivity login = follow(reg, LoginActivity.class);
		type(login, R.id.GoogleAccountUsernameText, "ann@example.com");
		type(login, R.id.GoogleAccountPasswordText, "pw1");
		login.endEdit(null);
		// The account is read only after the login screen has finished.
		waitFor(login::isFinishing);
		assertEquals("ann@example.com", TwitcalServer.defaultServer().account().username());
	}

	@Test
	public void registerDeviceToken() {
		register(launch(), "tok@example.com", "pw");
		// The token bytes are arbitrary; they are sent for the account registered just above.
		assertTrue(TwitcalServer.defaultServer().registerDeviceToken(new byte[] { 0x0A, (byte)0xFF }).success());
	}

	@Test
	public void signInWrongPasswordAndNewPassword() {
		TwitcalMain main = launch();
		register(main, "cid@example.com", "pw1");
		LoginActivity login = login(main);
		type(login, R.id.GoogleAccountPasswordText, "wrong");
		login.endEdit(null);
		// A failed sign-in puts its text in the title and leaves the message empty, hence the
		// trailing "|".
		assertEquals(main.getString(R.string.Invalidtwitcalusernameorpassword) + "|", dialog());

		login.findViewById(R.id.GoogleAccountLoginLayout).performClick();
		// The forgot-password row answers with an alert that has only a message, and the stub
		// server mails the new password.
		assertEquals("|" + main.getString(R.string.Anewpasswordhasbeensent), dialog());
		List<String> mails = AppServer.get().mails("cid@example.com");
		// The newest mail is last in the list. Stripping its fixed prefix leaves only the
		// password.
		String password = mails.get(mails.size() - 1).replace("Your new password: ", "");

		type(login, R.id.GoogleAccountPasswordText, password);
		login.endEdit(null);
		waitFor(login::isFinishing);
		assertEquals(password, TwitcalServer.defaultServer().account().password());
	}

	@Test
	public void changePasswordRefusingAWrongOldOne() {
		TwitcalMain main = launch();
		register(main, "dee@example.com", "pw1");
		AccountSettingActivity settings = accountSetting(main);
		settings.startChangePassword(null);
		ChangePasswordActivity change = follow(settings, ChangePasswordActivity.class);
		type(change, R.id.ChangePasswordOldText, "wrong");
		type(change, R.id.ChangePasswordNewText, "pw2");
		type(change, R.id.ChangePasswordVerifyText, "pw2");
		change.endEdit(null);
		// A wrong old password gets an alert with only a message, and the screen stays open for
		// another try.
		assertEquals("|" + main.getString(R.string.Invalidcurrentpassword), dialog());

		// Only the old password field changes; the new and verify fields still hold pw2.
		type(change, R.id.ChangePasswordOldText, "pw1");
		change.endEdit(null);
		waitFor(change::isFinishing);
		// The server now takes the new password and refuses the old one.
		LoginActivity login = login(main);
		type(login, R.id.GoogleAccountPasswordText, "pw1");
		login.endEdit(null);
		assertEquals(main.getString(R.string.Invalidtwitcalusernameorpassword) + "|", dialog());
		type(login, R.id.GoogleAccountPasswordText, "pw2");
		login.endEdit(null);
		waitFor(login::isFinishing);
	}

	@Test
	public void setAliasAddresses() {
		TwitcalMain main = launch();
		register(main, "eve@example.com", "pw1");
		AccountSettingActivity settings = accountSetting(main);
		settings.startAliasAddressSetting(null);
		// The started intent is captured so that the alias screen can be built from it and its
		// result fed back by hand. Robolectric does not launch started activities by itself.
		ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
		Activity alias = Robolectric.buildActivity(AliasAddressSettingActivity.class, request.intent)
			.setup().get();
		for (String address : Arrays.asList("eve.home@example.com", "eve.job@example.com")) {
			// Each tap adds one row, and the newest row is the last field rows returns.
			alias.findViewById(R.id.EditAddressNewAddressLayout).performClick();
			List<EditText> rows = rows(alias, R.id.EditAddressViewLayout);
			rows.get(rows.size() - 1).setText(address);
		}
		alias.findViewById(R.id.EditAddressOKButton).performClick();
		// receiveResult hands the alias screen's result to settings, which saves the addresses and
		// finishes.
		shadowOf(settings).receiveResult(request.intent, shadowOf(alias).getResultCode(),
			shadowOf(alias).getResultIntent());
		waitFor(settings::isFinishing);
		// The addresses stay in the order they were entered.
		assertEquals(Arrays.asList("eve.home@example.com", "eve.job@example.com"),
			TwitcalServer.defaultServer().account().emails());
	}

	@Test
	public void aliasRefusalAfterRotationShowsOnTheNewScreenOnly() {
		TwitcalMain main = launch();
		register(main, "ida@example.com", "pw1");
		// A controller is needed so that recreate can replace the instance while the test keeps
		// both.
		ActivityController<AccountSettingActivity> settings =
			Robolectric.buildActivity(AccountSettingActivity.class).setup();
		AccountSettingActivity old = settings.get();
		// The same RESULT_OK reply, holding a single address, is given to the old instance and to
		// the new one.
		Intent refused = new Intent().putExtra("com.pelvonia.hyperion.addressArray", new String[] { "ida.home" });
		old.startAliasAddressSetting(null);
		shadowOf(old).receiveResult(shadowOf(old).getNextStartedActivityForResult().intent, Activity.RESULT_OK, refused);
		// recreate builds a new instance as a rotation does, and old keeps the previous one.
		settings.recreate();
		AccountSettingActivity now = settings.get();
		now.startAliasAddressSetting(null);
		shadowOf(now).receiveResult(shadowOf(now).getNextStartedActivityForResult().intent, Activity.RESULT_OK, refused);
		// The alert must attach to the live instance's window, and none may stay on the old one.
		waitFor(() -> alerts(now) == 1);
		assertEquals(0, alerts(old));
	}

	@Test
	public void activationPromptForAnAccountNotActivated() {
		// fay is added directly to the stub server without registering, which leaves the account
		// not activated.
		AppServer.get().addUser("fay@example.com", "pw1");
		TwitcalMain main = launch();
		// A registered account is needed so that the settings lead to the login screen; the
		// sign-in then uses fay.
		register(main, "gil@example.com", "pw1");
		LoginActivity login = login(main);
		type(login, R.id.GoogleAccountUsernameText, "fay@example.com");
		type(login, R.id.GoogleAccountPasswordText, "pw1");
		login.endEdit(null);
		waitFor(() -> visibleDialog() != null);
		AlertDialog prompt = visibleDialog();
		assertEquals(main.getString(R.string.AccountNotActivated), shadowOf(prompt).getTitle().toString());
		assertFalse(TwitcalServer.defaultServer().account().isActivated());
		// The prompt's positive button activates the account; the last assert sees the stored flag
		// turned on.
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(login::isFinishing);
		assertTrue(TwitcalServer.defaultServer().account().isActivated());
	}

	/** Fills the registration that the settings menu's Account row opens without an account. */
	static RegisterAccountActivity fill(TwitcalMain aMain, String aName, String aPassword) {
		// Row 0 of the settings menu is Account. Without an account it opens
		// RegisterAccountActivity.
		RegisterAccountActivity reg = openSetting(aMain, 0, RegisterAccountActivity.class);
		type(reg, R.id.RegisterAccountTwitcalUsernameText, aName);
		type(reg, R.id.RegisterAccountTwitcalPasswordText, aPassword);
		// The verify field gets the same password so that the two fields match.
		type(reg, R.id.RegisterAccountTwitcalVerifyText, aPassword);
		return reg;
	}

	static void register(TwitcalMain aMain, String aName, String aPassword) {
		RegisterAccountActivity reg = fill(aMain, aName, aPassword);
		// endEdit submits the form. Waiting for the screen to finish lets callers rely on the
		// account existing.
		reg.endEdit(null);
		waitFor(reg::isFinishing);
	}

	static LoginActivity login(TwitcalMain aMain) {
		AccountSettingActivity settings = accountSetting(aMain);
		// No button is clicked, so the View argument is null.
		settings.startLoginSetting(null);
		return follow(settings, LoginActivity.class);
	}

	static AccountSettingActivity accountSetting(TwitcalMain aMain) {
		return openSetting(aMain, 0, AccountSettingActivity.class);
	}

	static void type(Activity aActivity, int aId, String aText) {
		((EditText) aActivity.findViewById(aId)).setText(aText);
	}

	/**
	 * Collects the address field of each child of the parent in child order, and skips children
	 * that have none.
	 */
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
		// Only a showing alert that is not a ProgressDialog counts, so a closed alert or a spinner
		// reads as none.
		return d != null && d.isShowing() && !(d instanceof ProgressDialog) ? d : null;
	}

	/** The alerts showing on aActivity's window. */
	static long alerts(Activity aActivity) {
		// Comparing each dialog's base context with the activity keeps a destroyed instance's
		// alerts apart from those of its replacement. ProgressDialog is left out because it is
		// also an AlertDialog.
		return ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing() && !(d instanceof ProgressDialog)
			&& ((ContextWrapper) d.getContext()).getBaseContext() == aActivity).count();
	}

	/** Waits for an alert, returns its "title|message" and closes it. */
	static String dialog() {
		waitFor(() -> visibleDialog() != null);
		AlertDialog d = visibleDialog();
		CharSequence title = shadowOf(d).getTitle();
		TextView message = d.findViewById(android.R.id.message);
		d.dismiss();
		// A null title or message becomes empty. An alert with only a message gives "|text", and
		// one with only a title gives "text|".
		return (title == null ? "" : title) + "|"
			+ (message == null || message.getText() == null ? "" : message.getText());
	}
}
