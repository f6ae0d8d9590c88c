package com.pelvonia.hyperion.activity;

import android.app.Activity;

public class LoginActivity extends Activity {
}
