package com.weldania.lguipankterbaruofln;

import android.app.Application;

/**
 * The app: hands ConnectivityUtils its context at start, for the services that check the network.
 */
public class AudioplayerApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ConnectivityUtils.init(this);
    }
}
