package com.opentok.client;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The application and activity the library runs in, and the identifier of this installation.
 */
public class DeviceInfo {

    private static Context applicationContext;
    private static Activity activity;

    public static void setApplicationContext(Context context) {
        applicationContext = context;
    }

    public static void setActivity(Activity act) {
        activity = act;
    }

    /**
     * Made once and kept in the application's preferences, so it stays the same for the app.
     */
    public static String getOpenTokDeviceIdentifier() {
        SharedPreferences preferences =
                applicationContext.getSharedPreferences("opentok", Context.MODE_PRIVATE);
        String identifier = preferences.getString("deviceIdentifier", null);
        if (identifier == null) {
            identifier = UUID.randomUUID().toString();
            preferences.edit().putString("deviceIdentifier", identifier).commit();
        }
        return identifier;
    }
}
