/*
 * Drives PtlDisplay through the bridge and checks the window it changes: the keep-screen-on flag,
 * the system bars and their behaviour, and a relaunch of the app. Each check reads the activity's
 * window state directly after the bridge call has been answered. The restart test swaps in a
 * security manager that turns the process exit into an exception, so the test can still see the
 * relaunch intent.
 */
package nl.dradarel.operator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import java.security.Permission;

import org.junit.Test;

public class PtlDisplayPluginTest extends AppTest {
    /**
     * True when FLAG_KEEP_SCREEN_ON is set among the window's layout flags.
     */
    private boolean keepsScreenOn() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    /** The bars that the app asks the system to show. */
    private boolean barsShown() {
        int bars = WindowInsets.Type.systemBars();
        // Requires every system bar type to be requested visible; a single hidden bar makes this
        // false.
        return (activity.getWindow().getInsetsController().getRequestedVisibleTypes() & bars) == bars;
    }

    @Test
    public void keepAwakeHoldsTheScreenOnUnlessDisabled() throws Exception {
        call("PtlDisplay", "setKeepAwake", "{\"enabled\":true}");
        assertTrue(keepsScreenOn());
        call("PtlDisplay", "setKeepAwake", "{\"enabled\":false}");
        assertFalse(keepsScreenOn());
        // Options without enabled turn the flag back on, so enabled defaults to true.
        call("PtlDisplay", "setKeepAwake", "{}");
        assertTrue(keepsScreenOn());
    }

    @Test
    public void fullscreenHidesTheBarsAgainAfterAResume() throws Exception {
        call("PtlDisplay", "setFullscreen", "{\"enabled\":true}");
        WindowInsetsController insets = activity.getWindow().getInsetsController();
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, insets.getSystemBarsBehavior());
        assertFalse(barsShown());

        // The system may show the bars while the app is in the background.
        insets.show(WindowInsets.Type.systemBars());
        // Only the resume path hides the bars here, so this checks that the plugin reapplies
        // fullscreen when the activity resumes.
        controller.pause().resume();
        idle();
        assertFalse(barsShown());

        call("PtlDisplay", "setFullscreen", "{\"enabled\":false}");
        assertTrue(barsShown());
    }

    @Test
    public void restartResolvesAndRelaunchesTheAppInANewTask() throws Exception {
        // The process exit that follows the relaunch is refused here, so that the test run goes on.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        SecurityException exit = null;
        try {
            String id = send("PtlDisplay", "restart", "{}");
            // Idles the main looper for up to 500 rounds; the refused exit comes up through idle()
            // as a SecurityException and ends the loop.
            for (int i = 0; exit == null && i < 500; i++) {
                try {
                    idle();
                    Thread.sleep(10);
                } catch (SecurityException refused) {
                    exit = refused;
                }
            }
            // The page still gets a successful answer, which comes before the exit.
            assertTrue(answer(id).getBoolean("success"));
        } finally {
            // Reset in finally, so that a failed run leaves later tests able to exit normally.
            System.setSecurityManager(null);
        }
        assertNotNull("the process is ended", exit);
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // The flags must be exactly these two, which start the activity in a fresh task in place
        // of the old one.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
    }
}
