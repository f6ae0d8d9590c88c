package com.pelvonia.hyperion.activity;

import android.app.Activity;

public class EvernoteSaveEventActivity extends Activity {
}
