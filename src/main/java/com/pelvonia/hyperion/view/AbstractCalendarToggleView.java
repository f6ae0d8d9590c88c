/*
 * Builds a vertical list of toggle rows, each showing a coloured source label, a title and a
 * SwitchButton, and sends clicks on a row or its button to the subclass hooks isSelected and
 * setSelected, which hold the real selection. Row and separator views sit in caches that only
 * grow. clear() detaches them and rewinds the cache indexes, so the next add() calls reuse the
 * same view objects in the same order. A pair of separators goes in before the first row.
 * _modified records whether any toggle has happened since construction.
 */
package com.pelvonia.hyperion.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvonia.hyperion.R;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractCalendarToggleView extends LinearLayout implements View.OnClickListener {

    /**
     * Shared by every separator in every instance: full width, one pixel high.
     */
    private static final ViewGroup.LayoutParams _separatorLayoutParams =
        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 1);
    
    /**
     * Rows in add order; a row's position here is the index passed to isSelected and setSelected.
     */
    protected List<View> _calendarViews = new ArrayList<View>();
    
    /**
     * Next cache slot to hand out: cached rows below it are in use, and those at or above it are
     * detached and wait for reuse.
     */
    private int _calendarCacheIndex = 0;
    private List<View> _calendarCache = new ArrayList<View>();
    private int _separatorCacheIndex = 0;
    private List<View> _separatorCache = new ArrayList<View>();
    private LayoutInflater _inflator;
    private boolean _modified;
    
    public AbstractCalendarToggleView(Context context) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
        _inflator = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public boolean isModified() {
        return _modified;
    }
    
    /**
     * Only cached views whose parent is this layout are removed. The caches keep all their views,
     * so rows are inflated again only when more are needed than in any earlier build.
     */
    public void clear() {
        _calendarViews.clear();
        for (View v: _calendarCache) {
            if (v.getParent() == this) {
                removeView(v);
            }
        }
        _calendarCacheIndex = 0;

        for (View v: _separatorCache) {
            if (v.getParent() == this) {
                removeView(v);
            }
        }
        _separatorCacheIndex = 0;
    }
    
    public void add(String title, String source, int color, boolean readOnly, boolean selected) {
        // An empty layout means this is the first row since clear(), so the top separator pair
        // goes in ahead of it.
        if (getChildCount() == 0) {
            // first view
            addView(getSeparator1View());
            addView(getSeparator2View());
        }
        // This view is passed as the listener, so clicks on the row and on its button both reach
        // onClick.
        View v = getCalendarView(title, source, color, readOnly, selected, this);
        _calendarViews.add(v);
        addView(v);
    }

    protected abstract boolean isSelected(int index);
    protected abstract void setSelected(int index, boolean selected);

    public void onClick(View v) {
        // a click on a SwitchButton is handled as a click on its row
        if (v instanceof SwitchButton) {
            v = (View)v.getParent();
        }

        // A cached view that is not in the current list gives -1 and the click is ignored.
        int index = _calendarViews.indexOf(v);
        if (index < 0 || index >= _calendarViews.size()) {
            return;
        }

        SwitchButton button = (SwitchButton)v.findViewById(R.id.CalendarRowButton);
        if (button == null) {
            return;
        }

        // The subclass updates its model first, then this row's button is set to match; the
        // subclass may also change other rows' buttons.
        if (isSelected(index)) {
            setSelected(index, false);
            button.setSelected(false);
        }
        else {
            setSelected(index, true);
            button.setSelected(true);
        }
        _modified = true;
    }
    
    /**
     * Hands out cached rows in order before inflating new ones. Example: after clear() with three
     * cached rows, the first three calls reuse them, and the fourth inflates a row and leaves the
     * index at 4.
     */
    protected View getCalendarView(String title, String source, int color, 
        boolean readOnly, boolean selected, View.OnClickListener l) {
        View r;
        if (_calendarCacheIndex < _calendarCache.size()) {
            r = _calendarCache.get(_calendarCacheIndex++);
        }
        else {
            // Inflated without a parent, so the row's root layout attributes are not turned into
            // layout params here.
            r = _inflator.inflate(R.layout.google_calendar_row, null);
            _calendarCache.add(r);
            _calendarCacheIndex++;
        }
        TextView cv = (TextView)r.findViewById(R.id.CalendarRowColor);
        cv.setBackgroundColor(color);
        // A null source shows as an empty label, though the colour is still applied.
        cv.setText(source==null?"":source);
        cv.setGravity(Gravity.CENTER);
        TextView tv = (TextView)r.findViewById(R.id.CalendarRowText);
        tv.setTextColor(readOnly ? Color.GRAY : Color.BLACK);
        tv.setText(title);
        // With a null listener the row is made not clickable.
        r.setClickable(l != null);
        r.setOnClickListener(l);
        SwitchButton button = (SwitchButton)r.findViewById(R.id.CalendarRowButton);
        button.setSelected(selected);
        button.setOnClickListener(l);
        return r;
    }

    /**
     * The two separators differ only in their background colour resource.
     */
    protected View getSeparator1View() {
        View v = getSeparatorView();
        v.setBackgroundResource(R.color.light_blue_separator1);
        return v;
    }
    
    protected View getSeparator2View() {
        View v = getSeparatorView();
        v.setBackgroundResource(R.color.light_blue_separator2);
        return v;
    }
    
    /**
     * Same reuse scheme as getCalendarView, but new separators get the shared one-pixel layout
     * params.
     */
    private View getSeparatorView() {
        View view;
        if (_separatorCacheIndex < _separatorCache.size()) {
            view = _separatorCache.get(_separatorCacheIndex++);
        }
        else {
            view = new View(getContext());
            view.setLayoutParams(_separatorLayoutParams);
            _separatorCache.add(view);
            _separatorCacheIndex++;
        }
        return view;
    }

}
