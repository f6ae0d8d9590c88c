/*
 * Picks a color from a list of ColorManager's default colors, ticking the one equal to the
 * incoming value, with a custom row below that shows the incoming color. Tapping a default row
 * finishes at once with that color. The custom row opens RGBColorActivity, and its OK result is
 * passed on unchanged as this activity's result, while a cancel there returns to the list.
 */
package com.pelvonia.hyperion.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.calendar.ColorManager;
import com.pelvonia.hyperion.calendar.ColorManager.NamedColor;

/**
 * Picks a color from ColorManager's defaults or from RGBColorActivity. The color travels in and
 * out under the "com.pelvonia.hyperion.colorValue" extra.
 */
public class ColorSelectActivity extends Activity {
	
    private ListView _colorListView;
    private View _customColorView;
    private ImageButton _customColorMoreButton;
    private ColorListAdapter _colorListAdapter;	
    private int _selectedColor;
    
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.select_color);
		
        _colorListView = (ListView) findViewById(R.id.ColorListView);
        _customColorView = findViewById(R.id.CustomColorRowColor);
        _customColorMoreButton = (ImageButton) findViewById(R.id.CustomColorRowButton);
		
        Intent intent = getIntent();
        // Without the extra, the current color is 0.
        _selectedColor = intent.getIntExtra("com.pelvonia.hyperion.colorValue", 0);
        
        _colorListAdapter = new ColorListAdapter(this);
        // Stays false unless some default color equals the incoming value exactly; it decides
        // which image the custom row's button shows.
        boolean isMatchAny = false;
        for (NamedColor namedColor : ColorManager.defaultColors()) {
        	_colorListAdapter.add(namedColor);
        	if (namedColor.color() == _selectedColor) {
            	isMatchAny = true;
            }
        }
        _colorListView.setAdapter(_colorListAdapter);
        
        _customColorView.setBackgroundColor(_selectedColor);
        // The custom row is ticked when the current color is not one of the defaults
        _customColorMoreButton.setImageResource(isMatchAny ? R.drawable.ic_arrow : R.drawable.icon_tick);
        
	}

	/**
	 * Reuses the incoming intent, so any other extras it carried go back with the result.
	 */
	private void colorClicked(Integer value) {
        Intent intent = getIntent();
        intent.putExtra("com.pelvonia.hyperion.colorValue", value.intValue());
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
    
    private class ColorListAdapter extends ArrayAdapter<NamedColor> {
        private LayoutInflater _inflator;

        public ColorListAdapter(Context context) {
            // The resource id passed is 0 because getView inflates its own row layout.
            super(context, 0);
            _inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is ignored, so a tick set on one
            // row never carries over to another.
            View row = _inflator.inflate(R.layout.color_row, null);
            final NamedColor item = getItem(position);
            View.OnClickListener listener = new View.OnClickListener() {
                public void onClick(View v) {
                    // When the tapped view is the row layout, its ImageButton children are marked
                    // selected before the color is returned.
                    if (v instanceof LinearLayout) {
                        LinearLayout layout = (LinearLayout) v;
                        for (int i=0; i<layout.getChildCount(); ++i) {
                            View child = layout.getChildAt(i);
                            if (child instanceof ImageButton) {
                                child.setSelected(true);
                            }
                        }
                    }
                    colorClicked(item.color());
                }
            };

            View colorView = row.findViewById(R.id.ColorRowColor);
            colorView.setBackgroundColor(item.color());
            
            TextView label = (TextView)row.findViewById(R.id.ColorRowText);
            label.setText(item.localizedNameId());

            row.setClickable(true);
            row.setOnClickListener(listener);
            
            ImageButton button = (ImageButton)row.findViewById(R.id.ColorRowButton);
            // Only the row equal to the current color gets the tick; other rows keep the image
            // their layout gives them.
            if (item.color() == _selectedColor) {
            	button.setImageResource(R.drawable.icon_tick);
            }

            return row;
        }
    }

	public void customColorClicked(View v) {
		Intent intent = new Intent(ColorSelectActivity.this, RGBColorActivity.class);
		// RGBColorActivity starts from the current color.
		intent.putExtra("com.pelvonia.hyperion.colorValue", _selectedColor);
		
		// The request code must match the case in onActivityResult.
		startActivityForResult(intent, TwitcalMain.REQUEST_SELECT_COLOR);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
			case TwitcalMain.REQUEST_SELECT_COLOR:
				if (resultCode == RESULT_OK) {
					// The chosen color is copied from the returned intent, and that same intent
					// becomes this activity's result.
					_selectedColor = data.getIntExtra("com.pelvonia.hyperion.colorValue", 0);
					setResult(Activity.RESULT_OK, data);
			        finish();
				}
				break;
		}
	}
    
}
