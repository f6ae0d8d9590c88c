/*
 * Lazily picks a contact helper suited to the running API level and forwards both static calls to
 * it. On the first call to either public method, loadImpl builds a class name from SDK_INT,
 * instantiates that class reflectively and caches it in _impl for all later calls.
 */
package com.pelvonia.hyperion.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

public abstract class ContactUtil {
	private static ContactUtil _impl;
	
	// Picks the implementation for the running API level by class name
	private static void loadImpl() {
		String className;
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR) {
			className = "ContactUtil4";
		} else {
			className = "ContactUtil5";
		}
		try {
			Class<?> cls = Class.forName("com.pelvonia.hyperion.util." + className).asSubclass(ContactUtil.class);
			_impl = (ContactUtil)cls.newInstance();
		} catch(Exception e) {
			// Any reflective failure (class not found, not a ContactUtil subclass, no usable
			// no-arg constructor) surfaces as an unchecked IllegalStateException.
			throw new IllegalStateException(e);
		}
	}

	public static void startPickContactActivity(Activity activity, int requestCode) {
		if(_impl == null) {
			loadImpl();
		}
		
		_impl._startPickContactActivity(activity, requestCode);
	}

	public static String getMailAddressFrom(Activity activity, Intent data) {
		if(_impl == null) {
			loadImpl();
		}
		
		return _impl._getMailAddressFrom(activity, data);
	}

	protected abstract String _getMailAddressFrom(Activity activity, Intent data);
	protected abstract void _startPickContactActivity(Activity activity, int requestCode);
}
