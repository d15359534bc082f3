package com.obratra.src;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Shared setup: a Wi-Fi tablet without telephony, and a user's stored session. */
public abstract class AppTest {
    protected Application app;

    @Before
    public void wifiTablet() {
        app = RuntimeEnvironment.getApplication();
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
    }

    protected void logIn(String name, String userId, String password) {
        app.getSharedPreferences("AndroidHivePref", 0).edit()
                .putBoolean("IsLoggedIn", true).putString("name", name)
                .putString("userID", userId).putString("userPass", password).commit();
    }

    protected MainActivity startMain() {
        logIn("ayse", "1", "gizli");
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }
}
