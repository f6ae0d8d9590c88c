package com.pelvonia.hyperion.activity;

import android.app.Activity;

public class EditEventActivity extends Activity {
}
