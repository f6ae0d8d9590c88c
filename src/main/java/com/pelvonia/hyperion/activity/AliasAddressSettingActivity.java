/*
 * Configures the address-list editor for alias addresses, with a caption from resources and a
 * limit of two addresses; the other label ids are 0.
 */
package com.pelvonia.hyperion.activity;

import com.pelvonia.hyperion.R;

public class AliasAddressSettingActivity extends EditAddressArrayActivity {

	@Override
	protected int captionText() {
		return R.string.AliasAddresses;
	}

	@Override
	protected int okText() {
		return 0;
	}

	@Override
	protected int maxAddresses() {
		return 2;
	}

	@Override
	protected int addressLabelText() {
		return 0;
	}

	@Override
	protected int newAddressLabelText() {
		return 0;
	}
}
