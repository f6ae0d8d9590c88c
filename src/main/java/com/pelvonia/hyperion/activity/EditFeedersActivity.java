/*
 * Configures the shared address-list editor with the FeedUsers caption and no row limit; Twitter
 * lookup shows known Twitter users as read-only photo and screen-name rows, and the zero label IDs
 * leave the layout's texts.
 */
package com.pelvonia.hyperion.activity;

import com.pelvonia.hyperion.R;

public class EditFeedersActivity extends EditAddressArrayActivity {

    @Override
    protected int   captionText() {
        return R.string.FeedUsers;
    }

    @Override
    protected int   newAddressLabelText() {
        return 0;
    }

    @Override
    protected int   maxAddresses() {
        return 0;
    }

    @Override
    protected int      okText() {
        return 0;
    }

    @Override
    protected int      addressLabelText() {
        return 0;
    }

    @Override
    protected boolean lookupTwitterUsers() {
        return true;
    }
}
