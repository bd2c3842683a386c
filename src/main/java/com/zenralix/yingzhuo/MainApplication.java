/*
 * Starts AppsFlyer attribution tracking once per process, before any activity runs. Its conversion
 * listener's four callbacks are left empty, so attribution data arrives but is not used.
 */
package com.zenralix.yingzhuo;

import android.app.Application;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;

import java.util.Map;

public class MainApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
            @Override
            public void onInstallConversionDataLoaded(Map<String, String> map) {

            }

            @Override
            public void onInstallConversionFailure(String s) {

            }

            @Override
            public void onAppOpenAttribution(Map<String, String> map) {

            }

            @Override
            public void onAttributionFailure(String s) {

            }
        };
        // init registers the key and the listener, and startTracking then begins reporting app
        // launches.
        AppsFlyerLib.getInstance().init("YOUR_APPSFLYER_DEV_KEY", conversionListener, getApplicationContext());
        AppsFlyerLib.getInstance().startTracking(this);
    }
}
