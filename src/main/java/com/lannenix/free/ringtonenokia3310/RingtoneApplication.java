package com.lannenix.free.ringtonenokia3310;

import android.app.Application;

/**
 * Starts before any activity or service of the app.
 */
public class RingtoneApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ConnectivityCheck.appContext = this;
    }
}
