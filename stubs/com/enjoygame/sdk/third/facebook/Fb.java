// Stand-in for the publisher SDK's Facebook part, which no registry serves: it logs what it would
// report and shares nothing.
package com.enjoygame.sdk.third.facebook;

import android.util.Log;

import java.util.Map;

public class Fb {
    private static final String TAG = "Fb";
    private static final Fb instance = new Fb();

    public static Fb getInstance() {
        return instance;
    }

    public void logEvent(String eventName) {
        Log.i(TAG, "logEvent " + eventName);
    }

    public void logPurchase(double amount, String currency) {
        Log.i(TAG, "logPurchase " + amount + " " + currency);
    }

    public void feed(Map params, FeedCallback callback) {
        Log.i(TAG, "feed " + params + ": nothing shared");
        callback.onFeedResult(1);
    }

    public interface FeedCallback {
        void onFeedResult(int result);
    }
}
