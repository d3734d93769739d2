package com.pelvera.android.framework;

import android.app.Application;

public class xoneApp extends Application {
    private static xoneApp instance;
    public static xoneApp getInstance() { return instance; }
}
