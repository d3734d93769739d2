package com.pelvera.android.framework.activities;

import android.app.Activity;

public class XoneBaseActivity extends Activity {
}
