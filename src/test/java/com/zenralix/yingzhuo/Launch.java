/*
 * Runs MainActivity under Robolectric and acts as the game page. It reads the file named by the
 * calls system property and, for each non-blank line, calls the matching methods of the object the
 * app registered on its WebView as JSInterface. After each call it advances the main looper and
 * prints every activity the app started. PrintingWebView, set in through @Config, prints each
 * loaded URL and each reload, so the output shows what the app sent back to the page.
 */
package com.zenralix.yingzhuo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app under Robolectric and plays the game page's part:
 * mvn -B -q test -Dtest=Launch -Dcalls=FILE, FILE holding a call a line: method ["arg", ...].
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Launch.PrintingWebView.class)
public class Launch {
    @Implements(WebView.class)
    public static class PrintingWebView extends ShadowWebView {
        @Implementation
        protected void loadUrl(String url) {
            System.out.println("WebView loadUrl " + url);
            super.loadUrl(url);
            performNoPageLoadClientCallbacks(); // the page loads once; its javascript: calls load none
        }

        @Implementation
        protected void reload() {
            System.out.println("WebView reload");
            super.reload();
        }
    }

    @Test
    public void launch() throws Exception {
        ShadowLog.stream = System.out;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start().resume();
        MainActivity activity = controller.get();
        ShadowWebView webView = shadowOf((WebView) activity.findViewById(com.manmanman3.ysrh5.R.id.webview));
        // Runs the WebViewClient's start and finish callbacks for the first page, so the app
        // reacts as it would to a finished load.
        webView.performSuccessfulPageLoadClientCallbacks();
        shadowOf(Looper.getMainLooper()).idle();
        Object page = webView.getJavascriptInterface("JSInterface");
        for (String untrimmed : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            String line = untrimmed.trim();
            if (line.isEmpty()) continue;
            // Splits at the first whitespace run into at most two parts: "pay [\"{}\"]" gives
            // "pay" and "[\"{}\"]", while a bare "login" has one part and gets the empty array
            // "[]".
            String[] call = line.split("\\s+", 2);
            JSONArray json = new JSONArray(call.length > 1 ? call[1] : "[]");
            Object[] args = new Object[json.length()];
            for (int i = 0; i < args.length; i++) args[i] = json.getString(i);
            System.out.println("page calls " + line);
            // Matches by name and argument count only, so every public overload of that arity is
            // invoked; an unknown name invokes nothing and the loop goes on.
            for (Method method : page.getClass().getMethods()) {
                if (method.getName().equals(call[0]) && method.getParameterCount() == args.length) {
                    method.invoke(page, args);
                }
            }
            // 1600 ms covers the delay before the app sends a login result, which MainActivityTest
            // shows falls between 1400 and 1500 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
            // Each getNextStartedActivity call removes the intent it returns, so every started
            // activity is printed once.
            for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
                System.out.println("starts activity " + started.getAction() + " " + started.getData());
            }
        }
        controller.pause().stop().destroy();
    }
}
