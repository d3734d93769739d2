/*
 * Base activity that shows the activity_base layout and supplies empty default ViewModel creation
 * extras in place of those AppCompatActivity provides.
 */
package com.lorlavan.tpvvinapplibrary;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.pelvera.android.framework.R;

import androidx.lifecycle.viewmodel.CreationExtras;

public class BaseActivity extends AppCompatActivity {

  @Override
  public CreationExtras getDefaultViewModelCreationExtras() {
    return CreationExtras.Empty.INSTANCE;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_base);
  }

}
