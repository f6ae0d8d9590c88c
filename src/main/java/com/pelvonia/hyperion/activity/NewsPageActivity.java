package com.pelvonia.hyperion.activity;

import android.app.Activity;

public class NewsPageActivity extends Activity {
}
