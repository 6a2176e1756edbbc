// Stand-in for the Appboy (Braze) SDK's entry point (com.appboy.Appboy): one instance per app that
// keeps the push token it is given.
package com.appboy;

import android.content.Context;

public class Appboy {
    private static Appboy instance;

    private volatile String pushToken;

    public static synchronized Appboy getInstance(Context context) {
        if (instance == null) instance = new Appboy();
        return instance;
    }

    public void registerAppboyPushMessages(String token) {
        pushToken = token;
    }

    public String getRegisteredPushToken() {
        return pushToken;
    }
}
