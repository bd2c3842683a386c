// Stand-in for the publisher's sign-in, billing and ad SDK, which no registry serves. It signs in a
// local guest, never takes a payment and shows no ads; it holds only what the app calls.
package com.enjoygame.sdk.api;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.util.Map;
import java.util.UUID;

public class EGSDK {
    private static final String TAG = "EGSDK";
    protected static EGSDK instance = new EGSDK();
    private SharedPreferences prefs;
    private LoginCallback loginCallback;
    private UserInfo user;

    public static EGSDK getInstance() {
        return instance;
    }

    public void init(Activity activity, String gameInfoId, String channelId, Bundle savedInstanceState) {
        prefs = activity.getSharedPreferences("egsdk_guest", Activity.MODE_PRIVATE);
        user = null;
        Log.i(TAG, "init game " + gameInfoId + " channel " + channelId);
    }

    public void setLoginCallback(LoginCallback callback) {
        loginCallback = callback;
    }

    /** Signs in this install's guest: the uid is kept, the token is new each time. */
    public void login() {
        String uid = prefs.getString("uid", null);
        if (uid == null) {
            uid = UUID.randomUUID().toString();
            prefs.edit().putString("uid", uid).commit();
        }
        if (user == null) {
            user = new UserInfo();
            user.cp_uid = uid;
        }
        user.cp_token = UUID.randomUUID().toString();
        loginCallback.onLoginResult(0, user);
    }

    public void egLogout() {
        user = null;
        loginCallback.onLoginResult(3, null);
    }

    /** Forgets the kept guest, so that the next login makes a new one. */
    public void switchAccount() {
        prefs.edit().remove("uid").commit();
        egLogout();
    }

    public void bindingUser(String type, BindindCallback callback) {
        if (user == null) {
            callback.onBindResult(1, null);
            return;
        }
        user.is_account_bound = true;
        callback.onBindResult(0, user);
    }

    public void pay(Map payInfo, PayCallback callback) {
        Log.i(TAG, "pay " + payInfo + ": no payment taken");
        callback.onPayResult(1);
    }

    public void openAdvertise(Activity activity, LoadWebCallback callback) {
        callback.onLoadWebResult(1);
    }

    public void openUCenter() {
        Log.i(TAG, "openUCenter for " + (user == null ? "nobody" : user.cp_uid));
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void destroy() {
    }

    public void onStop() {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public static class UserInfo {
        public String cp_uid;
        public String cp_token;
        public boolean is_account_bound;
        public boolean is_email_bound;
    }

    public interface LoginCallback {
        void onLoginResult(int result, UserInfo userInfo);
    }

    public interface BindindCallback {
        void onBindResult(int result, UserInfo userInfo);
    }

    public interface PayCallback {
        void onPayResult(int result);
    }

    public interface LoadWebCallback {
        void onLoadWebResult(int result);
    }
}
