/*
 * Lets the web app restart the app, keep the screen on, and hide or show the system bars. The
 * fullscreen choice is kept in a field and applied on the UI thread both when it is set and on
 * every resume, so the bars stay hidden after the app returns to the front.
 */
package nl.dradarel.operator;

import android.content.Intent;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "PtlDisplay")
public class PtlDisplayPlugin extends Plugin {
    private boolean fullscreen = false;

    @PluginMethod
    public void restart(PluginCall call) {
        Intent intent = getContext().getPackageManager().getLaunchIntentForPackage(getContext().getPackageName());
        if (intent == null || intent.getComponent() == null) {
            call.reject("The app cannot be restarted.");
            return;
        }
        // The call is resolved before the restart because the process exits right after starting
        // the new task.
        call.resolve();
        getActivity().runOnUiThread(() -> {
            getActivity().startActivity(Intent.makeRestartActivityTask(intent.getComponent()));
            Runtime.getRuntime().exit(0);
        });
    }

    @PluginMethod
    public void setKeepAwake(PluginCall call) {
        // Without an "enabled" value the screen is kept on.
        boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled", true));
        getActivity().runOnUiThread(() -> {
            if (enabled) getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            call.resolve();
        });
    }

    @PluginMethod
    public void setFullscreen(PluginCall call) {
        // Without an "enabled" value the system bars are shown.
        fullscreen = Boolean.TRUE.equals(call.getBoolean("enabled", false));
        getActivity().runOnUiThread(() -> {
            apply();
            call.resolve();
        });
    }

    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        getActivity().runOnUiThread(this::apply);
    }

    private void apply() {
        Window window = getActivity().getWindow();
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
        if (fullscreen) {
            // Hidden bars appear for a moment after a swipe from the screen edge and then hide
            // again by themselves.
            controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            controller.hide(WindowInsetsCompat.Type.systemBars());
        } else {
            controller.show(WindowInsetsCompat.Type.systemBars());
        }
    }
}
