/*
 * A panel with a title and a scrolling list of calendar toggles, shown as a child of a
 * ViewFlipper. show() copies the calendars and the current selection from the calendar manager,
 * rebuilds the rows (an "All" row at index 0, then one row per calendar), inserts a triangle
 * marker into a given parent and slides this panel in. The selection lives in _selectedCalendars,
 * where an empty list stands for all calendars. hide() writes the selection back, sorted by
 * calendar index, once any toggle has happened, removes the triangle and slides back to the child
 * that was shown before.
 */
package com.pelvonia.hyperion.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.pelvonia.hyperion.R;
import com.pelvonia.hyperion.calendar.CalendarManager;
import com.pelvonia.hyperion.calendar.TwitcalCalendar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CalendarToggleView extends LinearLayout {

    /**
     * In density-independent units; scaled to pixels in createTitleText.
     */
    private static final int TITLE_PADDING = 10;
    private static final long ANIMATION_DURATION = 300L;
    private ImageView _triangleView;
    private AbstractCalendarToggleView _listView;
    /**
     * Position of this panel in the flipper, and the child that hide() returns to.
     */
    private int _myViewIndex;
    private int _previousViewIndex;
    private Animation _showInAnimation;
    private Animation _showOutAnimation;
    private Animation _hideInAnimation;
    private Animation _hideOutAnimation;

    private List<TwitcalCalendar> _calendars;
    /**
     * Empty means every calendar, which is the same state as the "All" row being on.
     */
    private List<TwitcalCalendar> _selectedCalendars;
    
    public CalendarToggleView(Context context) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
        
        _calendars = new ArrayList<TwitcalCalendar>();
        _selectedCalendars = new ArrayList<TwitcalCalendar>();
        
        // triangle
        _triangleView = createTriangleView(context);

        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        
        // title
        TextView tv = createTitleText(context);
        tv.setLayoutParams(lparams);
        addView(tv);
        
        // calendar list
        ScrollView sv = new ScrollView(context);
        sv.setLayoutParams(lparams);

        addView(sv);
        _listView = new AbstractCalendarToggleView(context) {
            // Row 0 is "All"; row i stands for _calendars at i-1.
            protected boolean isSelected(int index) {
                if (index == 0) {
                    return _selectedCalendars.size() == 0;
                }
                TwitcalCalendar cal = _calendars.get(index-1);
                return _selectedCalendars.contains(cal);
            }
            protected void setSelected(int index, boolean selected) {
                // A list with only the "All" row leaves the model unchanged.
                if (_calendarViews.size() == 1) {
                    return;
                }
                if (index == 0) {
                    // Turning "All" on empties the selection and turns every calendar button off.
                    if (selected) {
                        _selectedCalendars.clear();
                        for (int i = 1; i < _calendarViews.size(); ++i) {
                            SwitchButton button = (SwitchButton)_calendarViews.
                                get(i).findViewById(R.id.CalendarRowButton);
                            if (button != null) {
                                button.setSelected(false);
                            }
                        }
                    }
                    else {
                        // Turning "All" off selects the first calendar, so the selection never
                        // goes empty while "All" shows off.
                        SwitchButton button = (SwitchButton)_calendarViews.
                            get(1).findViewById(R.id.CalendarRowButton);
                        if (button != null) {
                            button.setSelected(true);
                        }
                        _selectedCalendars.add(_calendars.get(0));
                    }
                }
                else {
                    // Any calendar toggle turns "All" off first.
                    SwitchButton button = (SwitchButton)_calendarViews.
                        get(0).findViewById(R.id.CalendarRowButton);
                    if (button != null) {
                        button.setSelected(false);
                    }
                    
                    TwitcalCalendar cal = _calendars.get(index-1);
                    if (selected) {
                        // onClick asks for true only when isSelected found the calendar missing,
                        // so no duplicates are added.
                        _selectedCalendars.add(cal);
                    }
                    else {
                        _selectedCalendars.remove(cal);
                        // An empty selection means all calendars, so "All" shows on again.
                        if (_selectedCalendars.size() == 0 && button != null) {
                            button.setSelected(true);
                        }
                    }
                }
            }
        };
        sv.addView(_listView);
    }

    /**
     * The panel must have no parent or have the flipper as its parent, and parent must accept the
     * triangle at triangleIndex.
     */
    public void show(ViewGroup parent, int triangleIndex, ViewFlipper flipper) {

        Resources r = getContext().getResources();
        
        CalendarManager cm = CalendarManager.defaultCalendarManager();
        _calendars.clear();
        _calendars.addAll(cm.calendarArray());
        _selectedCalendars.clear();
        _selectedCalendars.addAll(cm.selectedCalendars());
        
        _listView.clear();
        // The "All" row is on exactly when the loaded selection is empty; Google calendars get a
        // "G" label.
        _listView.add(r.getString(R.string.All), null, Color.GRAY, false, _selectedCalendars.size() == 0);
        for (TwitcalCalendar c: _calendars) {
            _listView.add(c.title(), c.isGoogleCalendar() ? "G" : null, c.color(), c.readOnly(), _selectedCalendars.contains(c));
        }
        // A closing separator pair after the last row; both come from the cache, so the next
        // clear() detaches them too.
        _listView.addView(_listView.getSeparator1View());
        _listView.addView(_listView.getSeparator2View());

        parent.addView(_triangleView, triangleIndex);

        // view animation
        _previousViewIndex = flipper.getDisplayedChild();
        if (_showInAnimation == null) {
            // The animations are built once and reused. On show, the panel slides in from above
            // while the old child slides down and out.
            _showInAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 
                0.0f,  Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
            _showInAnimation.setDuration(ANIMATION_DURATION);
        }
        flipper.setInAnimation(_showInAnimation);
        if (_showOutAnimation == null) {
            _showOutAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 
                0.0f,  Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,  Animation.RELATIVE_TO_SELF, 1.0f);
            _showOutAnimation.setDuration(ANIMATION_DURATION);
        }
        flipper.setOutAnimation(_showOutAnimation);

        // The first show appends the panel to the flipper; later shows reuse its current position.
        if (getParent() != flipper) {
            flipper.addView(this);
            _myViewIndex = flipper.getChildCount() - 1;
        }
        else {
            _myViewIndex = flipper.indexOfChild(this);
        }
        flipper.setDisplayedChild(_myViewIndex);
    }

    public boolean showing() {
        // Assumes any parent is a ViewFlipper; no parent reads as not showing.
        ViewFlipper flipper = (ViewFlipper)getParent();
        return flipper != null && flipper.getDisplayedChild() == _myViewIndex;
    }

    public void hide() {
        // _modified is never reset here, so after the first toggle every later hide writes the
        // selection back.
        if (_listView.isModified()) {
            Collections.sort(_selectedCalendars, new Comparator<TwitcalCalendar>() {
                public int compare(TwitcalCalendar c1, TwitcalCalendar c2) {
                    // Sorts ascending by calendar index; for example, index 2 comes before 5.
                    return c1.index() - c2.index();
                }
            });
            CalendarManager cm = CalendarManager.defaultCalendarManager();
            cm.setSelectedCalendar(_selectedCalendars);
        }

        ViewGroup parent = (ViewGroup)_triangleView.getParent();
        if (parent != null) {
            parent.removeView(_triangleView);
        }
        
        // view animation
        ViewFlipper flipper = (ViewFlipper)getParent();
        if (_hideInAnimation == null) {
            // The reverse of show: the old child comes in from below and this panel slides up and
            // out.
            _hideInAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 
                0.0f,  Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
            _hideInAnimation.setDuration(ANIMATION_DURATION);
        }
        flipper.setInAnimation(_hideInAnimation);
        if (_hideOutAnimation == null) {
            _hideOutAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 
                0.0f,  Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f);
            _hideOutAnimation.setDuration(ANIMATION_DURATION);
        }
        flipper.setOutAnimation(_hideOutAnimation);
        flipper.setDisplayedChild(_previousViewIndex);
    }

    private ImageView createTriangleView(Context context) {
        ImageView iv = new ImageView(context);
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lparams.gravity = Gravity.BOTTOM;
        iv.setLayoutParams(lparams);
        iv.setImageResource(R.drawable.bgd_triangle);
        return iv;
    }

    private TextView createTitleText(Context context) {
        // Example: a density of 1.5 gives 15 pixels of padding on every side.
        int titlePadding = (int)(TITLE_PADDING * context.getResources().getDisplayMetrics().density);
        TextView tv = new TextView(context);
        tv.setPadding(titlePadding, titlePadding, titlePadding, titlePadding);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(18.0f);
        tv.setBackgroundResource(R.color.title_background);
        tv.setText(R.string.Calendarstodisplay);
        return tv;
    }
    
}
