/*
 * Hosts the Capacitor web app, registers the five native PTL plugins, and keeps the web view
 * rendering while the activity is not in front. BackgroundService is started on every resume and
 * stopped on destroy.
 */
package nl.dradarel.operator;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate because the bridge, and with it the plugin
        // list, is built inside that call.
        registerPlugin(PtlModbusPlugin.class);
        registerPlugin(PtlDisplayPlugin.class);
        registerPlugin(PtlFilesPlugin.class);
        registerPlugin(PtlNfcPlugin.class);
        registerPlugin(PtlUpdatePlugin.class);
        super.onCreate(savedInstanceState);

        final WebView webView = bridge != null ? bridge.getWebView() : null;
        if (webView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The second argument, false, keeps the important renderer priority even while the web
            // view is not visible.
            webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        BackgroundService.start(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        final WebView webView = bridge != null ? bridge.getWebView() : null;
        if (webView != null) {
            // Keep the web view treating its window as visible while the activity is in the background.
            webView.postDelayed(() -> {
                if (!isFinishing()) {
                    webView.dispatchWindowVisibilityChanged(View.VISIBLE);
                }
            }, 1000);
        }
    }

    @Override
    public void onDestroy() {
        BackgroundService.stop(this);
        super.onDestroy();
    }
}
