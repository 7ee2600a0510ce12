/*
 * Robolectric tests for how MainActivity handles back presses, using a shadowed WebView. start
 * sets up the WebView package and predictive back before building the activity, because building
 * it creates the WebView. Each test triggers back, either through onBackPressed or the window's
 * top back callback. It then answers the script the activity evaluated, as if the page returned a
 * value, and checks whether the activity finishes.
 */
package com.cyrelia.mrturing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.window.OnBackInvokedCallback;
import android.window.WindowOnBackInvokedDispatcher;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;
    private ShadowWebView webView;

    @Before
    public void start() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // Forcing this flag makes back presses go through the registered OnBackInvokedCallback,
        // which the predictive-back test reads from the window dispatcher.
        ReflectionHelpers.setStaticField(WindowOnBackInvokedDispatcher.class, "ALWAYS_ENFORCE_PREDICTIVE_BACK", true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = shadowOf(activity.getBridge().getWebView());
    }

    /**
     * Checks that the last script embeds the expected canGoBack value, e.g. "if (true)", then
     * passes value to its callback; "\"back\"" is a JSON-quoted string.
     */
    private void answer(boolean back, String value) {
        assertTrue(webView.getLastEvaluatedJavascript().contains("if (" + back + ")"));
        webView.getLastEvaluatedJavascriptCallback().onReceiveValue(value);
    }

    @Test
    public void startLoadsTheBundledPages() throws Exception {
        assertEquals("https://localhost", webView.getLastLoadedUrl());
        activity.getAssets().open("public/index.html").close();
    }

    @Test
    public void backGoesBackInHistoryElseCloses() {
        webView.setCanGoBack(true);
        activity.onBackPressed();
        answer(true, "\"back\"");
        assertFalse(activity.isFinishing());
        webView.setCanGoBack(false);
        activity.onBackPressed();
        answer(false, "\"exit\"");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void predictiveBackRunsTheSameCheckUntilDestroyed() {
        WindowOnBackInvokedDispatcher windowDispatcher =
                ReflectionHelpers.getField(activity.getOnBackInvokedDispatcher(), "mActualDispatcher");
        OnBackInvokedCallback callback = windowDispatcher.getTopCallback();
        callback.onBackInvoked();
        // A null page result, with no history, still finishes the activity.
        answer(false, null);
        assertTrue(activity.isFinishing());
        activity.onDestroy();
        // After onDestroy the callback is no longer on top.
        assertNotSame(callback, windowDispatcher.getTopCallback());
    }

    @Test
    public void backWithoutWebViewClosesAtOnce() {
        // With no bridge, back must finish without evaluating any script.
        ReflectionHelpers.setField(activity, "bridge", null);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
