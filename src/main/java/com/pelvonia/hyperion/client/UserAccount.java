package com.pelvonia.hyperion.client;

import android.content.SharedPreferences;

import com.pelvonia.hyperion.util.SerializeUtil;
import com.pelvonia.hyperion.util.Tools;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * The app server account. Its data is kept in the preferences under keys that end with the
 * username, so several accounts can be stored side by side.
 */
public class UserAccount {
	private final static String DefaultKeyForPassword =
		"twitcalAccountPassword.";
	private final static String DefaultKeyForEmails =
		"twitcalAccountEmails.";
	private final static String DefaultKeyForActivated =
		"twitcalAccountActivated.";
	private final static Charset UTF8CHARSET = Charset.forName("utf-8");

	private String _username;
	private String _password;
	private List<String> _emails;
	private boolean _activated;
	private boolean _modified;

	public UserAccount(String aUsername, SharedPreferences aPreferences) {
		_username = aUsername;
		// The password is stored encoded with Tools.ed.
		_password = Tools.ed(aPreferences.getString(DefaultKeyForPassword + aUsername, null), -1);

		String sEmails = aPreferences.getString(DefaultKeyForEmails + aUsername, null);
		if (sEmails != null)
			_emails = SerializeUtil.deserializeStringArray(sEmails.getBytes(UTF8CHARSET));
		if (_emails == null)
			_emails = new ArrayList<String>();

		_activated = aPreferences.getBoolean(DefaultKeyForActivated + aUsername, false);
		_modified = false;
	}

	public String username() {
		return _username;
	}

	public String password() {
		return _password;
	}

	/**
	 * The alias addresses. Never null; an account without aliases gives an empty list.
	 */
	public List<String> emails() {
		return _emails;
	}

	/**
	 * The addresses whose inboxes are polled: the username first, then every alias address.
	 */
	public List<String> inboxes() {
		List<String> inboxes = new ArrayList<String>(_emails.size() + 1);
		inboxes.add(_username);
		for (String email : _emails) {
			if (!inboxes.contains(email))
				inboxes.add(email);
		}
		return inboxes;
	}

	public boolean isActivated() {
		return _activated;
	}

	/**
	 * True after a setter changed a value, until the next save.
	 */
	public boolean modified() {
		return _modified;
	}

	public void save(SharedPreferences.Editor aEditor) {
		if (_password == null)
			aEditor.remove(DefaultKeyForPassword + _username);
		else
			aEditor.putString(DefaultKeyForPassword + _username, Tools.ed(_password, 1));

		// serializeStringArray gives null for an empty list.
		byte[] content = SerializeUtil.serializeStringArray(_emails);
		if (content == null)
			aEditor.remove(DefaultKeyForEmails + _username);
		else
			aEditor.putString(DefaultKeyForEmails + _username, new String(content, UTF8CHARSET));

		aEditor.putBoolean(DefaultKeyForActivated + _username, _activated);
		_modified = false;
	}

	public void setPassword(String aPassword) {
		if (aPassword == null ? _password == null : aPassword.equals(_password))
			return;
		_password = aPassword;
		_modified = true;
	}

	/**
	 * Null, as a reply without any email element gives, stands for no alias address.
	 */
	public void setEmails(List<String> aEmails) {
		List<String> emails = (aEmails == null)
			? new ArrayList<String>()
			: new ArrayList<String>(aEmails);
		if (emails.equals(_emails))
			return;
		_emails = emails;
		_modified = true;
	}

	/**
	 * Null means the server did not tell, and the stored flag is kept.
	 */
	public void setActivated(Boolean aActivated) {
		if (aActivated == null || aActivated.booleanValue() == _activated)
			return;
		_activated = aActivated.booleanValue();
		_modified = true;
	}
}
