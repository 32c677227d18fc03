/*
 * Keeps a static Application reference; getInstance returns null until onCreate has run.
 */
package com.lorretra.tools;

import android.app.Application;

public class MyApplication extends Application {
    private static Application instance;

    public static Application getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;


    }
}
