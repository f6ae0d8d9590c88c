// Stand-in for Play services' AccountPicker, which no registry serves. The intent carries the
// arguments as extras under the names the platform's account chooser uses; nothing answers it, so
// a test returns the chosen name through onActivityResult with AccountManager.KEY_ACCOUNT_NAME.
package com.google.android.gms.common;

import android.accounts.Account;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public final class AccountPicker {

	private static final String kAction = "com.google.android.gms.common.account.CHOOSE_ACCOUNT";

	private AccountPicker() {
	}

	public static Intent newChooseAccountIntent(Account aSelectedAccount,
			ArrayList<Account> aAllowableAccounts, String[] aAllowableAccountTypes,
			boolean aAlwaysPromptForAccount, String aDescriptionOverrideText,
			String aAddAccountAuthTokenType, String[] aAddAccountRequiredFeatures,
			Bundle aAddAccountOptions) {
		Intent intent = new Intent(kAction);
		intent.putExtra("selectedAccount", aSelectedAccount);
		intent.putParcelableArrayListExtra("allowableAccounts", aAllowableAccounts);
		intent.putExtra("allowableAccountTypes", aAllowableAccountTypes);
		intent.putExtra("alwaysPromptForAccount", aAlwaysPromptForAccount);
		intent.putExtra("descriptionTextOverride", aDescriptionOverrideText);
		intent.putExtra("authTokenType", aAddAccountAuthTokenType);
		intent.putExtra("addAccountRequiredFeatures", aAddAccountRequiredFeatures);
		intent.putExtra("addAccountOptions", aAddAccountOptions);
		return intent;
	}
}
