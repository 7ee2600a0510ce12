/*
 * Sends both legacy back presses and, on Android 13 and above, dispatcher back gestures into one
 * handler. That handler asks the Capacitor bridge's WebView to step back through its history, and
 * finishes the activity when there is no WebView or no history. The gesture callback is registered
 * after super.onCreate and unregistered before super.onDestroy.
 */
package com.cyrelia.mrturing;

import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    private OnBackInvokedCallback predictiveBackCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The dispatcher callback moves the work onto the UI thread, where the WebView has to
            // be used.
            predictiveBackCallback = () -> runOnUiThread(this::handleBackGesture);
            // PRIORITY_OVERLAY outranks the default priority of 0, so this callback gets back
            // gestures before default-priority callbacks.
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_OVERLAY,
                    predictiveBackCallback
            );
        }
    }

    @Override
    public void onDestroy() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && predictiveBackCallback != null) {
            try {
                // Any failure here is swallowed so that super.onDestroy still runs.
                getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(predictiveBackCallback);
            } catch (Exception ignored) {
            }
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        handleBackGesture();
    }

    private void handleBackGesture() {
        WebView wv = bridge != null ? bridge.getWebView() : null;
        if (wv == null) {
            finish();
            return;
        }
        // Navigate back in the web history if possible, otherwise close the activity.
        wv.evaluateJavascript(
                "(function(){"
                        + "  try{"
                        + "    if (" + wv.canGoBack() + ") {"
                        + "      window.history.back();"
                        + "      return 'back';"
                        + "    }"
                        + "    return 'exit';"
                        + "  } catch(e) { return 'exit'; }"
                        + "})()",
                value -> {
                    // The result comes back JSON-encoded, so the string arrives with its quotes,
                    // such as "exit" in quotes. That is why contains is used rather than equals.
                    String v = value == null ? "exit" : value;
                    if (v.contains("exit")) {
                        runOnUiThread(this::finish);
                    }
                }
        );
    }
}
