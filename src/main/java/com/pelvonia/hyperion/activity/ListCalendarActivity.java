package com.pelvonia.hyperion.activity;

import android.app.Activity;

public class ListCalendarActivity extends Activity {
}
