/*
 * Hosts a web game in a full-screen WebView and connects it to the EGSDK account and payment SDK
 * and to two analytics loggers. onCreate reports a first-launch event, initialises the SDK,
 * registers the login callback, configures the WebView and posts the game URL load to the
 * main-thread handler. Page script calls the JSInterface methods, and those that touch the SDK or
 * the WebView move back to the main thread through myHandler. SDK results return to the page by
 * evaluating javascript: URLs such as _loginCheck. Lifecycle callbacks are forwarded to EGSDK, and
 * resume and pause also notify the page.
 */
package com.zenralix.yingzhuo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;
import com.enjoygame.sdk.api.EGSDK;
import com.enjoygame.sdk.third.facebook.Fb;
import com.manmanman3.ysrh5.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private ImageView imageView;
    private WebView webView;
    private boolean isLogin=false;
     /**
      * Loaded once, from the task posted at the end of onCreate.
      */
     private static final String URL = " https://game.gameserver.example?p=prod_eg&e=12&td_channelid=EG";
    /**
     * Bound to the main looper so that bridge methods and SDK callbacks can reach the WebView,
     * whose methods must run on the main thread.
     */
    Handler myHandler;
    Bundle savedInstanceState;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.savedInstanceState=savedInstanceState;
        setContentView(R.layout.activity_main);
        // Must exist before initSDK and the callbacks below, because they post to it.
        myHandler = new Handler(Looper.getMainLooper());
        webView = findViewById(R.id.webview);
        imageView = findViewById(R.id.splash);
        webView.requestFocus();
        // Reports Firstopen once per install; see firstOpen.
        firstOpen();
        initSDK(savedInstanceState);

        // Result 0 packs the user id, token and bind flags into the same JSON shape as
        // userInfoJson and hands it to the page's _loginCheck, result 3 reloads the page, and
        // results 1 and 2 do nothing.
        EGSDK.getInstance().setLoginCallback(new EGSDK.LoginCallback() {
            @Override
            public void onLoginResult(int result, EGSDK.UserInfo userInfo) {
                if (result==0){
                    String cp_uid = userInfo.cp_uid;  // 用户 id
                    String cp_token = userInfo.cp_token;
                    boolean is_account_bound = userInfo.is_account_bound; // 是否绑定账号
                    boolean is_email_bound = userInfo.is_email_bound; // 是否绑定邮箱
                    JSONObject jsonObject=new JSONObject();
                    try {
                        jsonObject.put("uid",cp_uid);
                        jsonObject.put("token",cp_token);
                        jsonObject.put("channelId",104);
                        jsonObject.put("isBindAccount",is_account_bound);
                        jsonObject.put("isBindEmail",is_email_bound);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    myHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.e("MainActivity","login uid"+"==============================="+cp_uid);
                            // JSONObject.quote wraps the JSON text in an escaped JS string
                            // literal, so _loginCheck receives a string holding the JSON rather
                            // than an object.
                            webView.loadUrl("javascript:_loginCheck(" + JSONObject.quote(jsonObject.toString()) + ")");
                        }
                    });
                }else if (result==1){

                }else if (result==2){

                }else if (result==3){
                    myHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            webView.reload();
                        }
                    });
                }
            }
        });



        WebSettings settings = webView.getSettings();
        settings.setDefaultTextEncodingName("utf-8");
        settings.setUseWideViewPort(true);
        // 缩放至屏幕的大小

        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(true);

        settings.setDomStorageEnabled(true);
        settings.setBuiltInZoomControls(true); //设置内置的缩放控件。
        settings.setDisplayZoomControls(false); //隐藏原生的缩放控件
        settings.setAllowFileAccess(true);
        settings.setLoadsImagesAutomatically(true); //支持自动加载图片
        settings.setAppCacheEnabled(true);
        // The app cache directory becomes gamecache under the external storage root.
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        String cacheDir = path + "/gamecache";

        settings.setAppCachePath(cacheDir);  // 缓存路径

        settings.setJavaScriptEnabled(true); //支持js

        // Passing both calls to super keeps every navigation inside this WebView, and the default
        // SSL error handling cancels the load.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
            }
            // 页面加载完成
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs after every finished load, including the reload on login result 3, so the
                // splash hide and the SDK_Finish event repeat each time.
                imageView.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                webView.loadUrl("javascript:tdOnEvent('" + "SDK_Finish" + "','" + "data:1" + "')");
            }

        });
        // Posted so that the first load runs after onCreate returns; the bridge object is exposed
        // to page script under the name JSInterface.
        myHandler.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(URL);
                webView.addJavascriptInterface(new JSInterface(), "JSInterface");
                webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }
        });
    }

    /**
     * gameInfoId and the channel string "104" go to init together with the saved state, and the
     * advertise callback ignores its result.
     */
    private void initSDK(Bundle savedInstanceState) {
                String gameInfoId="YOUR_GAME_ID";
        EGSDK.getInstance().init(this,gameInfoId,"104",savedInstanceState);
        EGSDK.getInstance().openAdvertise(this, new EGSDK.LoadWebCallback() {
            @Override
            public void onLoadWebResult(int result) {

            }
        });
    }


    public class JSInterface {
        @JavascriptInterface
        public void login() {
            Log.e("MainActivity","===========================login===============================");
            // Login starts 1.5 seconds later on the main thread, and its outcome arrives through
            // the callback set in onCreate, not here.
            myHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                EGSDK.getInstance().login();
            }
          }, 1500);
        }
        @JavascriptInterface
        public void logout() {
            Log.e("MainActivity","===============================================================");
            // Called directly on the bridge thread, unlike login and pay.
            EGSDK.getInstance().egLogout();
        }

        /**
         * Expects a JSON object with the string fields goods_id, goods_name, role_id, role_level,
         * server_id, pay_description, notify_cp_url and fee. Any missing key throws JSONException,
         * which is only logged, so no payment starts.
         */
        @JavascriptInterface
        public void pay(final String arg) {
            Log.e("MainActivity", "pay ================ " + arg);
            final Map payInfo = new HashMap();
            JSONObject jsonObject;
            final String price;
            try {
                jsonObject = new JSONObject(arg);
                payInfo.put("goods_id", jsonObject.getString("goods_id")); //商品ID
                payInfo.put("goods_name", jsonObject.getString("goods_name")); //商品名称
                payInfo.put("role_id", jsonObject.getString("role_id"));
                payInfo.put("role_level", jsonObject.getString("role_level"));
                payInfo.put("server_id", jsonObject.getString("server_id"));
                payInfo.put("pay_description", jsonObject.getString("pay_description"));
                payInfo.put("notify_cp_url", jsonObject.getString("notify_cp_url"));
                // fee stays outside payInfo. Only when the SDK reports result 0 is it reported as
                // a USD purchase, e.g. "4.99" becomes 4.99 in fb_purchase and stays the text
                // "4.99" as revenue in af_purchase.
                price = jsonObject.getString("fee");
                myHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.e("MainActivity", "pay ================ " + payInfo.toString());
                        EGSDK.getInstance().pay(payInfo, new EGSDK.PayCallback() {
                            @Override
                            public void onPayResult(int result) {
                                Log.e("MainActivity", "i ================ " + result);
                                if (result == 0) {
                                    fb_purchase(price);
                                    af_purchase(price);
                                }
                            }
                        });
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * dataType arrives as a string and is parsed to an int. Only the value 2 sends events, two
         * through af_events and one through fb_events, and other values do nothing.
         */
        @JavascriptInterface
        public void updateRoloInfo(String arg) {
            Log.e("MainActivity", "updateRoloInfo ========" + arg);
            try {
                JSONObject jsonObject=new JSONObject(arg);
                String dataType=jsonObject.getString("dataType");
                switch (Integer.valueOf(dataType)){
                    case 1:
                        break;
                    case 2:
                        af_events("create_platformid");
                        af_events("createrole");
                        fb_events("CreateRole");
                        break;
                    default:
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        /**
         * Maps four page event names to analytics events; any other name is ignored, and arg2 is
         * never read.
         */
        @JavascriptInterface
        public void onEvent(String eventName,String arg2) {
            Log.e("onEvent", "event ========" + eventName);
            if (eventName.equals("Tutorials_Complete")){
                // The Fb logger gets the original name, while af_events gets the singular
                // Tutorial_Complete.
                fb_events(eventName);
                af_events("Tutorial_Complete");//完成新手引导
            }else if (eventName.equals("Tutorials_begin")){
                // The flag is stored in the sss_language preferences file. commit writes it
                // synchronously before the event, so Tutorials_begin is sent at most once per
                // install even if the page fires it again.
                SharedPreferences sharedPreferences = getSharedPreferences("sss_language", MODE_PRIVATE);
                boolean hasDone = sharedPreferences.getBoolean("Tutorials_begin", false);
                if (!hasDone) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("Tutorials_begin", true);
                    editor.commit();
                    af_events(eventName);
                }
                Log.d("onEvent","hasDone =================== "+hasDone);
            }else if (eventName.equals("onShowLoadingUI")){
                af_events("firstlogin");// 首次登录
            }else if (eventName.equals("LoadFinish")){  //完成资源加载
                af_events("ResFinish");
            }

        }
        //af事件单独上报
        @JavascriptInterface
        public void onAfEvent(String eventName,String arg2) {
            // The name passes straight through, so page names reach the AppsFlyer library
            // unchanged apart from the Lvl70 rename in af_events.
            Log.d("onEvent", "onAfEvent =================== " + eventName);
            af_events(eventName);
        }

        @JavascriptInterface
        public void onFBEvent(String eventName,String arg2) {
            // No renaming here, and arg2 is ignored as in onAfEvent.
            Log.d("onEvent", "onFBEvent =================== " + eventName);
            fb_events(eventName);
        }

        @JavascriptInterface
        public void shareFaceBook(){
            // Posts a feed share with an empty Url, and the result callback ignores the outcome.
            Map params=new HashMap();
            params.put("Url","");
            Fb.getInstance().feed(params, new Fb.FeedCallback() {
                @Override
                public void onFeedResult(int result) {
                }
            });
        }

        @JavascriptInterface
        public void trackFaceBook() {
            // ACTION_VIEW hands the page to whichever installed app handles that URL.
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://www.facebook.com/examplegamepage"));
            startActivity(intent);
        }

        @JavascriptInterface
        public void goodComment(){
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.manmanman3.ysrh5"));
                startActivity(intent);
        }

        @JavascriptInterface
        public void openUCenter() {
            Log.e("MainActivity","openUCenter ========");
            EGSDK.getInstance().openUCenter();
        }

        //切换账号
        @JavascriptInterface
        public void switchAccount() {
            Log.e("MainActivity","switchAccount ========");
            EGSDK.getInstance().switchAccount();
        }


        //绑定账号
        @JavascriptInterface
        public void bindingUser(final String type) {
        // Results 0 and 4 both send the returned user to _loginCheck, the same way as login does,
        // and other results are ignored.
        EGSDK.getInstance().bindingUser(type, new EGSDK.BindindCallback() {
            @Override
            public void onBindResult(int result, EGSDK.UserInfo userInfo) {
                if (result==4){
                    myHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl("javascript:_loginCheck(" + JSONObject.quote(userInfoJson(userInfo)) + ")");
                        }
                    });
                }else if (result==0){
                    myHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl("javascript:_loginCheck(" + JSONObject.quote(userInfoJson(userInfo)) + ")");
                        }
                    });
                }
            }
        });
        }

    }


    /**
     * Builds the object sent to _loginCheck, with channelId fixed to 104 as in the login callback.
     */
    private String userInfoJson(EGSDK.UserInfo userInfo){
        JSONObject jsonObject=new JSONObject();
        try {
            jsonObject.put("uid",userInfo.cp_uid);
            jsonObject.put("token",userInfo.cp_token);
            jsonObject.put("channelId",104);
            jsonObject.put("isBindAccount",userInfo.is_account_bound);
            jsonObject.put("isBindEmail",userInfo.is_email_bound);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    private void fb_purchase(String price){
        // Double.valueOf parses the fee string, e.g. "0.99" gives 0.99, which is logged as a USD
        // purchase.
        Fb.getInstance().logPurchase(Double.valueOf(price), "USD");
    }

    private void af_purchase(String price) {
        Map eventValue = new HashMap();
        // Revenue is the raw fee string, sent together with a fixed content type, content id and
        // USD currency.
        eventValue.put(AFInAppEventParameterName.REVENUE, price);
        eventValue.put(AFInAppEventParameterName.CONTENT_TYPE, "category_a");
        eventValue.put(AFInAppEventParameterName.CONTENT_ID, "1234567");
        eventValue.put(AFInAppEventParameterName.CURRENCY, "USD");
        AppsFlyerLib.getInstance().trackEvent(getApplicationContext(), AFInAppEventType.PURCHASE, eventValue);
    }

    /**
     * Each event carries only a USD currency parameter. "Lvl70" is renamed to "lvl70", and every
     * other name is sent unchanged, e.g. "Firstopen".
     */
    private void af_events(String eventName) {
        Log.e("test",eventName);
        Map eventValue = new HashMap();
        eventValue.put(AFInAppEventParameterName.CURRENCY, "USD");
        if(eventName.equals("Lvl70")){
            AppsFlyerLib.getInstance().trackEvent(this,"lvl70",eventValue);
        }else{
            AppsFlyerLib.getInstance().trackEvent(this,eventName,eventValue);
        }
    }

    private void fb_events(String eventName){
        Fb.getInstance().logEvent(eventName);
    }


    /**
     * boolFirst defaults to true when absent, so only the first launch after install, or after app
     * data is cleared, sends Firstopen. commit stores false synchronously before the event is
     * sent.
     */
    private void firstOpen(){
        SharedPreferences sharedPreferences = getSharedPreferences("DeviceGameInfo", MODE_PRIVATE);
        boolean isFirst = sharedPreferences.getBoolean("boolFirst", true);
        if (isFirst) {
            SharedPreferences.Editor editor = getSharedPreferences("DeviceGameInfo", MODE_PRIVATE).edit();
            editor.putBoolean("boolFirst", false);
            editor.commit();
            af_events("Firstopen");
        }
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is handed to EGSDK after the framework's own handling.
        EGSDK.getInstance().onActivityResult(requestCode,resultCode,data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // EGSDK adds its state to the bundle that onCreate later passes back to init.
        EGSDK.getInstance().onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EGSDK.getInstance().destroy();
    }

    @Override
    public void onStop() {
        super.onStop();
        EGSDK.getInstance().onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
        EGSDK.getInstance().onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        EGSDK.getInstance().onResume();
        // Evaluates the page's _onResume on each resume, just as onPause calls _onPause.
        webView.loadUrl("javascript:_onResume()");
    }

    @Override
    public void onPause() {
        super.onPause();
        EGSDK.getInstance().onPause();
        webView.loadUrl("javascript:_onPause()");
    }


}
