/*
 * Stores the running Application in a static field during onCreate, so code without a Context can
 * fetch the application context; before onCreate has run, context() throws NullPointerException.
 */
package com.dorravio.simchanger;

import android.app.Application;
import android.content.Context;

public class CDApplication extends Application {
    private static Application instance;

    public static Application getInstance() {
        return instance;
    }

    public static Context context() {
        return instance.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
