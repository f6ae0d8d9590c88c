/*
 * Lets the user pick one color from the Google palette. onCreate removes the custom-color views if
 * the layout has them, reads the current color from "com.pelvonia.hyperion.colorValue" and fills
 * the adapter from ColorManager.googleColors(). Each row shows a swatch and a 1-based number, and
 * the current color's row gets a tick. A tap returns that color under the same extra with
 * RESULT_OK and closes the screen.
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

/**
 * Lists the Google palette and returns the picked color under "com.pelvonia.hyperion.colorValue".
 * The custom-color row of the shared layout is removed.
 */
public class GoogleColorSelectActivity extends Activity
{
	private GoogleColorListAdapter _colorListAdapter;
	private ListView _colorListView;
	/**
	 * Defaults to 0 when the extra is missing, so no row is ticked unless a palette entry equals
	 * 0.
	 */
	private int _selectedColor;
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.select_color);
        
        _colorListView = (ListView) findViewById(R.id.ColorListView);
        
        View customColorView = findViewById(R.id.CustomColorLayout);
        // The null checks let this screen share layouts that lack the custom-color row or its
        // separator.
        if (customColorView != null)
        {
        	ViewGroup parentView = (ViewGroup) customColorView.getParent();
        	parentView.removeView(customColorView);
        }
        
        View customColorSeparator = findViewById(R.id.CustomColorSeparator);
        if (customColorSeparator != null)
        {
        	ViewGroup parentView = (ViewGroup) customColorSeparator.getParent();
        	parentView.removeView(customColorSeparator);
        }
        
        _selectedColor = getIntent().getIntExtra("com.pelvonia.hyperion.colorValue", 0);
        
        _colorListAdapter = new GoogleColorListAdapter(this);
        
        int[] colors = ColorManager.googleColors();
        
        for (int color : colors)
        {
        	_colorListAdapter.add(color);
        }
        
        _colorListView.setAdapter(_colorListAdapter);
    }
	
	private void colorClicked(Integer color)
	{
		Intent intent = getIntent();
		// Reuses the launching intent, so any other extras it arrived with go back to the caller,
		// with colorValue replaced.
		intent.putExtra("com.pelvonia.hyperion.colorValue", color.intValue());
		setResult(RESULT_OK, intent);
		
		finish();
	}
	
	private class GoogleColorListAdapter extends ArrayAdapter<Integer>
	{
		private LayoutInflater _inflator;
		
		public GoogleColorListAdapter(Context context)
		{
			// A resource id of 0 is passed because getView inflates color_row itself.
			super(context, 0);
			
			_inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A fresh row is inflated on every call; convertView is not reused.
			View colorListRow = _inflator.inflate(R.layout.color_row, null);
			
			final Integer item = getItem(position);
			
			View.OnClickListener clickListener = new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// Marks the row's ImageButton children as selected as visible feedback just
					// before colorClicked finishes the screen.
					if (v instanceof LinearLayout)
					{
						LinearLayout parent = (LinearLayout) v;
						
						for (int i = 0; i < parent.getChildCount(); i++)
						{
							View c = parent.getChildAt(i);
							
							if (c instanceof ImageButton)
							{
								((ImageButton) c).setSelected(true);
							}
						}
					}
					
					colorClicked(item);
				}
			};
			
			colorListRow.findViewById(R.id.ColorRowColor).setBackgroundColor(item);
			((TextView) colorListRow.findViewById(R.id.ColorRowText)).setText(String.valueOf(position + 1));
			colorListRow.setClickable(true);
			colorListRow.setOnClickListener(clickListener);
			
			ImageButton b = (ImageButton) colorListRow.findViewById(R.id.ColorRowButton);
			// The Integer item is unboxed for comparison, so only the row whose value equals
			// _selectedColor gets the tick.
			if (item == _selectedColor)
			{
				b.setImageResource(R.drawable.icon_tick);
			}
			
			return colorListRow;
		}
	}
}
