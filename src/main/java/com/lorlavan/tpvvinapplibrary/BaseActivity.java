package com.lorlavan.tpvvinapplibrary;

import android.os.Bundle;

import activity.ActivityContext;

import viewmodel.ViewModelExtras;

public class BaseActivity extends ActivityContext {

  @Override
  public ViewModelExtras getDefaultViewModelCreationExtras() {
    return androidx.lifecycle.e_2.a(this);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Subclasses show activity_base unless they set another content view after this call.
    setContentView(R.layout.activity_base);
  }

}
