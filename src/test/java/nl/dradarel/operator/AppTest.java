package nl.dradarel.operator;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Launches MainActivity from the package's launch intent, as Android does when the app is tapped,
 * and calls its plugins through the bridge as the page's JavaScript does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    /**
     * Each test gets a new instance, so ids start at 1 per test and stay distinct within it.
     */
    private int callbackId;

    @Before
    public void launch() {
        // A device has a WebView installed; Capacitor reads its version.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        Context context = RuntimeEnvironment.getApplication();
        // The app's devices have a card reader.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup() takes the activity through create, start and resume, as after a tap.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    /** Posts a call as the page does and gives its callback id. */
    protected String send(String plugin, String method, String options) {
        String id = String.valueOf(++callbackId);
        // Capacitor registers its JavaScript interface as "androidBridge"; the handler gets the
        // same JSON that the page posts.
        MessageHandler handler = (MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
        // Options go in as raw JSON and must be an object literal; plugin and method are not
        // escaped.
        handler.postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin
            + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return id;
    }

    protected JSONObject call(String plugin, String method, String options) throws Exception {
        return answer(send(plugin, method, options));
    }

    /** Waits for the answer to the call with this id that the bridge hands to the page. */
    protected JSONObject answer(String id) throws Exception {
        // Up to 1000 rounds of 10 ms, about 10 s, since plugin calls may answer from other
        // threads.
        for (int i = 0; i < 1000; i++) {
            idle();
            String script = lastScript();
            // Only the latest evaluated script is seen, so the answer must be the last one when
            // the looper is idle.
            if (script != null && script.contains("\"callbackId\":\"" + id + "\"")) {
                // The answer object is the text between the first '(' and the last ')'.
                return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
            }
            Thread.sleep(10);
        }
        throw new AssertionError("No answer to call " + id);
    }

    protected String lastScript() {
        return shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
    }

    protected static void idle() {
        // Robolectric's paused main looper runs posted tasks only when asked to.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
