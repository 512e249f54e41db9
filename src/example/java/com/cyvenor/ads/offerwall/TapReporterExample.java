package com.cyvenor.ads.offerwall;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The host app's part, run under Robolectric as the phone, against the ad server stand-in on
 * 127.0.0.1:8089 (java stubs/AdServer.java 8089).
 */
@RunWith(RobolectricTestRunner.class)
public class TapReporterExample {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Factory.context = RuntimeEnvironment.getApplication();
        Const.getPreferences().edit().putString("ad_server_url", "http://127.0.0.1:8089").putLong("bg_confirming_sleep_millisec", 500).commit();

        TapReporter.addOffer(new Offer(new JSONObject("{app_id: 'app-1', campaign_id: 'spring', package_name: 'com.example.puzzle'}")));
        TapReporter.addOffer(new Offer(new JSONObject("{app_id: 'app-2', campaign_id: 'spring', package_name: 'com.example.racer'}")));
        TapReporter.addOffer(new Offer(new JSONObject("{app_id: 'app-1', campaign_id: 'spring', package_name: 'com.example.puzzle'}")));

        PackageInfo puzzle = new PackageInfo();
        puzzle.packageName = "com.example.puzzle";
        shadowOf(Factory.context.getPackageManager()).installPackage(puzzle);

        TapReporter.startReporter();
        Thread.sleep(3000);
        ShadowLog.stream = null;
        System.out.println("Saved history: " + TapReporter.getSavedHistory());
        System.out.println("Saved errors: " + TapReporter.getSavedErrors());
        TapReporter.stopReporter();
    }
}
