package com.pelvonia.hyperion.activity;

import android.app.Activity;

public class RGBColorActivity extends Activity {
}
