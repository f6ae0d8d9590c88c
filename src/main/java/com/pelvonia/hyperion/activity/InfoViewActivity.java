package com.pelvonia.hyperion.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.iab.IABManager;

public class InfoViewActivity extends Activity implements IABManager.PurchaseStateChangeListener {

    private TextView    _textView;
    /**
     * Defined in the layout; it may be detached from or reattached to the text view's parent at
     * run time.
     */
    private View        _purchaseLayout;
    private Button      _purchaseButton;

    @Override
    protected void  onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.info_view);

        _textView = (TextView)findViewById(R.id.InfoViewText);
        _purchaseLayout = findViewById(R.id.InfoViewPurchaseLayout);
        _purchaseButton = (Button)findViewById(R.id.InfoViewPurchase);
    }

    // Let IABManager observe this activity while it is visible.
    @Override
    protected void  onStart() {
        super.onStart();
        IABManager.startObservingUI(this);
    }
    @Override
    protected void  onStop() {
        super.onStop();
        IABManager.stopObservingUI();
    }

    @Override
    protected void  onResume() {
        super.onResume();
        IABManager.addPurchaseStateChangeListener(this);
        // Rebuilt on every resume, so the text is set again each time the activity returns.
        String  version =  getResources().getString(R.string.BuildNumber___,
                                                    TwitcalMain.getVersion());

        final String    copyrights = "Copyright\u00a92010-2011\nExample Corporation.\nAll Rights Reserved.\n\n";
        _textView.setText(version + "\n\n\n\n\n\n\n\n" + copyrights);
        updatePurchaseState();
    }

    /**
     * Checks the block's parent before acting, so repeated calls never add the block twice or try
     * to remove a detached block.
     */
    private void  updatePurchaseState() {
        final ViewGroup parent = (ViewGroup)_textView.getParent();
        if(!IABManager.isBillingSupported()) {
            if(_purchaseLayout.getParent() == parent) {
                parent.removeView(_purchaseLayout);
            }
        } else {
            if(_purchaseLayout.getParent() == null) {
                // Inserting at the text view's index places the purchase block directly above the
                // text.
                int i = parent.indexOfChild(_textView);
                parent.addView(_purchaseLayout, i);
            }
            int     purchaseState = IABManager.getPurchaseState();
            // 3 is the purchased state
            boolean isPurchased = (purchaseState == 3);
            // Once purchased, the button is disabled and grey, with the Purchased label; otherwise
            // it uses the normal label colour.
            _purchaseButton.setEnabled(!isPurchased);
            _purchaseButton.setClickable(true);
            _purchaseButton.setText(isPurchased ? R.string.Purchased : R.string.Purchase);
            _purchaseButton.setTextColor(isPurchased ? Color.LTGRAY
                                                     : getResources().getColor(R.color.label_foreground));
        }
    }

    @Override
    protected void  onPause() {
        super.onPause();
        // Removed in onPause, to pair with the registration in onResume.
        IABManager.removePurchaseStateChangeListener(this);
    }

    // IABManager.PurchaseStateChangeListener implementation.
    @Override
    public void purchaseStateChanged(IABManager.PurchaseStateChangeEvent e) {
        // The update is posted as a Runnable rather than run directly, so the view changes go
        // through TwitcalMain.postUIOperation.
        TwitcalMain.postUIOperation(new Runnable() {
            @Override
            public void run() {
                updatePurchaseState();
            }
        });
    }

    /**
     * Takes a View so it can serve as a click handler; the button's new state is shown when
     * purchaseStateChanged next runs.
     */
    public void doPurchase(View sender) {
        IABManager.doPurchase();
    }
}
