/*
 * Checks that a launched MainActivity exposes all five PTL plugins through its bridge, and that
 * the launch starts BackgroundService in the foreground until the activity is destroyed. The
 * service is built by hand from the recorded start intent, because Robolectric only records
 * service starts and does not run them.
 */
package nl.dradarel.operator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowService;

public class MainActivityTest extends AppTest {
    @Test
    public void startsWithItsPluginsAndKeepsTheBackgroundServiceUntilDestroyed() {
        // Each name is the one the page uses as pluginId; a null lookup fails with that name as
        // the message.
        for (String plugin : new String[]{"PtlModbus", "PtlDisplay", "PtlFiles", "PtlNfc", "PtlUpdate"}) {
            assertNotNull(plugin, activity.getBridge().getPlugin(plugin));
        }

        ShadowApplication application = shadowOf(activity.getApplication());
        Intent started = application.getNextStartedService();
        assertEquals(BackgroundService.class.getName(), started.getComponent().getClassName());
        // Runs onCreate and onStartCommand, so that startForeground gets called with the ongoing
        // notification.
        BackgroundService service = Robolectric.buildService(BackgroundService.class, started).create().startCommand(0, 1).get();
        ShadowService shadow = shadowOf(service);
        assertNotNull(shadow.getLastForegroundNotification());
        assertFalse(shadow.isForegroundStopped());

        // Destroying the activity must issue a stopService for the same component.
        controller.pause().stop().destroy();
        assertEquals(BackgroundService.class.getName(), application.getNextStoppedService().getComponent().getClassName());
    }
}
