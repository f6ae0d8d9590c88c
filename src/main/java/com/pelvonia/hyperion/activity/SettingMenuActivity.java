package com.pelvonia.hyperion.activity;

import android.app.Activity;

public class SettingMenuActivity extends Activity {
}
