package com.pelvonia.hyperion.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.client.TwitterServer;
import com.pelvonia.hyperion.util.ContactUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * This is an abstract base class that implements editable list of E-mail
 * addresses.
 * 
 */
public abstract class EditAddressArrayActivity extends Activity {

    /**
     * ViewGroup which has rows of addresses.
     */
    protected ViewGroup   _addressViewParent;

    /**
     * The layout to be used to add a new row.
     */
    protected View        _newAddressLayout;

    /**
     * The separator which is located above newAddressLayout.
     */
    protected View        _newAddressSeparator1;

    /**
     * The separator which is located below newAddressLayout.
     */
    protected View        _newAddressSeparator2;

    /*
     * State variables.
     */

    /**
     * Index of the row which is requested to edit using PickContactActivity.
     */
    private int             _targetRow = -1;

    /**
     * Inflator used to inflate address rows.
     */
    private LayoutInflater  _inflator;

    /**
     * List of initial addresses.  We use this to get the original address of
     * the rows which were generated from the initial address list.
     */
    private List<String>    _initialAddresses;

    /**
     * List of views for address rows.  Each element in this list is ViewGroup
     * and contains a text field, SELECT button to choose a contact from
     * address book and a remove button.
     */
    private List<View>      _addressRows = new ArrayList<View>();

    /**
     * List for the first separators between address rows.
     */
    private List<View>      _addressSeparators1 = new ArrayList<View>();

    /**
     * List for the second separators between address rows.
     */
    private List<View>      _addressSeparators2 = new ArrayList<View>();

    /**
     * List of EditText for address rows.
     */
    private List<EditText>  _addressTexts = new ArrayList<EditText>();

    /**
     * List of SELECT buttons for address rows.
     */
    private List<ImageButton>   _pickButtons = new ArrayList<ImageButton>();

    /**
     * Number of existing address rows.
     */
    private int                 _rowCount;

    /**
     * Both colors are read in onCreate before any row is built, and createRow applies them to
     * every separator it makes.
     */
    private int                 _separatorColor1;
    private int                 _separatorColor2;

    /**
     * Event listener for pick contact buttons.
     */
    private View.OnClickListener     _pickContactListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ViewParent  parent = v.getParent();
            // The row is found through the button's direct parent, so the pick and remove buttons
            // must sit directly in the root of address_row. Otherwise indexOf returns -1 and the
            // click is ignored.
            int         row = _addressRows.indexOf(parent);
            if(row != -1) {
                // Show contacts
                lookupContactList(row);
            }
        }
    };

    /**
     * Event listener for remove buttons.
     */
    private View.OnClickListener _removeRowListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ViewParent parent = v.getParent();
            int row = _addressRows.indexOf(parent);
            if(row != -1) {
                removeRow(row);
                // removeRow only reorders the lists, so the view tree keeps showing the removed
                // row until updateLayout rebuilds it.
                updateLayout();
            }
        }
    };

    /*
     * Interface for subclass.
     */

    /**
     * @return Resource ID of the layout to be used as the content of
     *         the activity.  By default,
     *         R.layout.edit_address is returned; if your layout is not
     *         compatible with this, you should override this member.
     * @see #addressViewParentId()
     */
    protected int   contentLayoutId() {
        return R.layout.edit_address;
    }

    /**
     * @return Resource ID of the ViewGroup holding the list of the
     *         address rows in the layout used by the activity.
     * @see #contentLayoutId()
     */
    protected int   addressViewParentId() {
        return R.id.EditAddressViewLayout;
    }

    /**
     * @return Resource ID of the layout holding the "new address"
     *         widgets in the layout used by the activity.
     */
    protected int   newAddressLayoutId() {
        return R.id.EditAddressNewAddressLayout;
    }

    /**
     * The two separator IDs must belong to the same layout as newAddressLayoutId(), because
     * updateLayout re-adds all three views together.
     */
    protected int   newAddressSeparator1Id() {
        return R.id.EditAddressNewAddressSeparator1;
    }

    protected int   newAddressSeparator2Id() {
        return R.id.EditAddressNewAddressSeparator2;
    }

    /**
     * @return The text to be shown as the caption of the activity,
     *         which will replace TextView specified by
     *         R.id.EditAddressCaption.
     */
    protected abstract int  captionText();

    /**
     * @return The maximum number of the addresses in the list.  If this
     *         returns zero, no limits will be applied to the
     *         number of the addresses in the list.
     */
    protected abstract int  maxAddresses();

    /**
     * @return The text to be shown as the "new address" label of the
     *         activity, which will replace TextView specified by
     *         R.id.EditAddressNewAddressLabel.
     */
    protected abstract int  newAddressLabelText();

    /**
     * @return The text to be shown as the hint of each address row's
     *         text edit field.
     */
    protected abstract int  addressLabelText();

    /**
     * @return The text to be shown as the label of the OK button,
     *         which will replace the text of the Button specified by
     *         R.id.EditAddressOKButton.
     */
    protected abstract int  okText();

    /**
     * @return True to show addresses of Twitter users as Twitter account's
     *         photo + screen name.
     */
    protected boolean lookupTwitterUsers() { return false; }

    /*
     * Event handlers.
     */

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(contentLayoutId());

        Resources   res = getResources();
        _separatorColor1 = res.getColor(R.color.light_blue_separator1);
        _separatorColor2 = res.getColor(R.color.light_blue_separator2);

        // Set the title
        int caption = captionText();
        // Zero keeps the text the layout already has. The subclasses use this for the label and
        // the OK button.
        if(caption != 0) {
            TextView    v = (TextView)findViewById(R.id.EditAddressCaption);
            v.setText(caption);
        }

        // Set the label of the "new address" block.
        int newAddressLabel = newAddressLabelText();
        if(newAddressLabel != 0) {
            TextView    v = (TextView)findViewById(R.id.EditAddressNewAddressLabel);
            v.setText(newAddressLabel);
        }

        // Set the label of the OK button
        int ok = okText();
        if(ok != 0) {
            Button  v = (Button)findViewById(R.id.EditAddressOKButton);
            v.setText(ok);
        }

        // Acquire the layout inflater
        _inflator = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);

        // Acquire the view used as parent for address rows.
        _addressViewParent = (ViewGroup)findViewById(addressViewParentId());
        // updateLayout adds these views to _addressViewParent after removing its children, so they
        // must be direct children of that parent in the layout. A view attached to any other
        // parent cannot be added there.
        _newAddressLayout = findViewById(newAddressLayoutId());
        _newAddressSeparator1 = findViewById(newAddressSeparator1Id());
        _newAddressSeparator2 = findViewById(newAddressSeparator2Id());

        // Get the initial address list
        _initialAddresses = null;
        String[] array = getInitialAddressList();
        if(array != null) {
            // Construct the address views.
            _initialAddresses = new ArrayList<String>();
            for(String addr : array) {
                // Entry i matches row i because rows are added in the same order, and removeRow
                // removes the same index from both.
                _initialAddresses.add(addr);
                String twitterName = null;
                if(lookupTwitterUsers()) {
                    twitterName = TwitterServer.defaultServer().twitterName(addr);
                }
                if(twitterName == null) {
                    addRow(addr, null, true);
                } else {
                    // Display Twitter name with the user's image as a read-only row.
                    Drawable    image = TwitterServer.defaultServer().imageForTwitterName(twitterName);
                    // Twitter rows show the screen name read-only, while addressList still returns
                    // the original address from _initialAddresses.
                    addRow(twitterName, image, false);
                }
            }
        }
        updateLayout();
    }

    /**
     * @return array of the initial addresses to be initially shown in
     *         the activity.  Default implementation looks for array of String
     *         under "com.pelvonia.hyperion.addressArray" key in intent's extras.
     */
    protected String[]  getInitialAddressList() {
        return getIntent().getStringArrayExtra("com.pelvonia.hyperion.addressArray");
    }

    /**
     * Starts PickContactActivity (implemented in ContactUtil) to retrieve
     * E-mail address from Contact list.
     * @param row   index of row currently requested for lookup for contactifies.
     */
    private void    lookupContactList(int row) {
        // Only the chosen address comes back from the picker, so the row is remembered here.
        // The request code must match onActivityResult.
        _targetRow = row;
        ContactUtil.startPickContactActivity(this, TwitcalMain.REQUEST_PICK_CONTACT);
    }

    /*
     * ContactUtil stuff
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == TwitcalMain.REQUEST_PICK_CONTACT) {
            if(resultCode == Activity.RESULT_OK) {
                String  address = ContactUtil.getMailAddressFrom(this, data);
                if(address != null) {
                    // _targetRow is not kept in the saved instance state. If the activity is
                    // recreated while the picker is open, it is -1 and the picked address is
                    // dropped.
                    if(_targetRow >= 0 && _targetRow < _rowCount) {
                        // Found e-mail address
                        EditText    text = _addressTexts.get(_targetRow);
                        text.setText(address);
                    }
                }
            }
            // The target is cleared on every result for this request, including cancel.
            _targetRow = -1;
        }
    }

    /*
     * Operations to list data.
     */

    /**
     * @return List of the trimmed, non-empty addresses.
     */
    protected List<String>  addressList() {
        List<String>    addresses = new ArrayList<String>();
        for(int row = 0 ; row < _rowCount ; ++row) {
            EditText    addressText = _addressTexts.get(row);
            // If EditText is in disabled state (this happens if the row is generated
            // from initial list of the address array) then return the original
            // address.
            String      address;
            // A disabled row returns its original address, not the Twitter name it displays.
            if(!addressText.isEnabled() && row < _initialAddresses.size()) {
                address = _initialAddresses.get(row);
            } else {
                address = addressText.getText().toString();
            }
            // Blank rows are dropped. Rows " a@x ", "" and "  " give ["a@x"].
            if(address != null && address.trim().length() != 0) {
                addresses.add(address.trim());
            }
        }
        return addresses;
    }

    /*
     * OK/Cancel Event handler
     */

    /**
     * Accepts address list changes.
     *
     * @param view the instance of the view representing "OK" button.
     */
    public void endEdit(View view) {
        List<String>    addresses = addressList();
        // The result goes back in the caller's own intent, so its other extras return with it. The
        // array is never null but may be empty.
        String[]        addressArray = addresses.toArray(new String[addresses.size()]);
        Intent          intent = getIntent();
        intent.putExtra("com.pelvonia.hyperion.addressArray", addressArray);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Cancels address list changes.
     *
     * @param view the instance of the view representing "CANCEL" button.
     *             This argument can be null.
     */
    public void cancelEdit(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    /*
     * Operations on address list.
     */

    /**
     * Adds a new address row.
     *
     * @param view the instance of the view representing "NEW ADDRESS"
     *             label.
     */
    public void newAddressClicked(View view) {
        addRow("", null, true);
        updateLayout();
    }


    /**
     * Creates an address row.  Adds corresponding widgets to _addressRows
     * and EditText to _addressTexts lists.
     */
    private void    createRow() {
        // Inflate a new row
        View        addressRow = _inflator.inflate(R.layout.address_row, null);
        // Rows are pooled: entries at index _rowCount and above are spares that updateLayout never
        // shows.
        _addressRows.add(addressRow);

        // Set up EditText
        EditText    editText = (EditText)addressRow.findViewById(R.id.AddressRowText);
        _addressTexts.add(editText);
        int     labelId = addressLabelText();
        if(labelId != 0) {
            editText.setHint(labelId);
        }

        // Set up contact lookup button
        ImageButton pickButton = (ImageButton)addressRow.findViewById(R.id.AddressRowPickButton);
        _pickButtons.add(pickButton);
        pickButton.setOnClickListener(_pickContactListener);

        // Set up remove button
        ImageButton removeButton = (ImageButton)addressRow.findViewById(R.id.AddressRowDeleteButton);
        removeButton.setOnClickListener(_removeRowListener);

        // Add separators
        ViewGroup.LayoutParams    lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 1);
        View    separator1 = new View(this);
        separator1.setBackgroundColor(_separatorColor1);
        separator1.setLayoutParams(lp);
        _addressSeparators1.add(separator1);
        View    separator2 = new View(this);
        separator2.setBackgroundColor(_separatorColor2);
        separator2.setLayoutParams(lp);
        _addressSeparators2.add(separator2);
    }

    /**
     * Adds a new address row.
     *
     * @param base      Base string (either E-mail address or Twitter screen name)
     *                  for the row.
     * @param image     Image to be displayed on within the row.  Used for
     *                  showing Twitter users image.
     * @param enableEdit    If false, the row is disabled and its pick
     *                  button is hidden.
     */
    private void    addRow(String base, Drawable image, boolean enableEdit) {
        // A spare row is reused when one exists. Its listeners stay, and every other state is
        // reset below.
        while(_rowCount >= _addressRows.size()) {
            createRow();
        }
        EditText    editText = _addressTexts.get(_rowCount);
        editText.setText(base);
        editText.setEnabled(enableEdit);
        // A null image clears any Twitter picture left from the row's earlier use.
        editText.setCompoundDrawablesWithIntrinsicBounds(null, null, image, null);
        ImageButton pickButton = _pickButtons.get(_rowCount);
        pickButton.setVisibility(enableEdit ? View.VISIBLE : View.INVISIBLE);
        ++_rowCount;
    }

    private void    removeRow(int row) {
        if(row >= 0 && row < _rowCount) {
            // Only rows below the size of _initialAddresses came from the initial list. Removing
            // the same index keeps the two lists aligned.
            if(_initialAddresses != null && row < _initialAddresses.size()) {
                _initialAddresses.remove(row);
            }
            // Move the views of the removed row behind the visible rows for reuse.
            _addressRows.add(_addressRows.remove(row));
            _addressTexts.add(_addressTexts.remove(row));
            _pickButtons.add(_pickButtons.remove(row));
            _addressSeparators1.add(_addressSeparators1.remove(row));
            _addressSeparators2.add(_addressSeparators2.remove(row));
            --_rowCount;
        }
    }

    /**
     * Updates the address list.
     * First, we'll remove all the views from _addressViewParent.
     * Then add the address rows with their separators, followed by the
     * "new address" block unless the maximum number of addresses is reached.
     */
    private void    updateLayout() {
        // The child list is rebuilt from scratch each time, so spare rows never appear.
        _addressViewParent.removeAllViewsInLayout();
        for(int row = 0 ; row < _rowCount ; ++row) {
            _addressViewParent.addView(_addressRows.get(row));
            _addressViewParent.addView(_addressSeparators1.get(row));
            _addressViewParent.addView(_addressSeparators2.get(row));
        }
        int maxRow = maxAddresses();
        // Zero means no limit. At the limit the new-address block is left out, so no further rows
        // can be added.
        if(maxRow == 0 || _rowCount < maxRow) {
            _addressViewParent.addView(_newAddressLayout);
            _addressViewParent.addView(_newAddressSeparator1);
            _addressViewParent.addView(_newAddressSeparator2);
        }
    }
}
