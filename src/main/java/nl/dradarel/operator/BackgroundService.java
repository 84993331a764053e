package nl.dradarel.operator;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

/**
 * Keeps the app's process running while the activity is in the background: a foreground service
 * with an ongoing notification, started on every resume and stopped when the activity is
 * destroyed.
 */
public class BackgroundService extends Service {
    private static final String CHANNEL = "background";
    /**
     * startForeground does not accept 0 as the notification id.
     */
    private static final int NOTIFICATION_ID = 1;

    public static void start(Context context) {
        // On Android 8 and later the service must call startForeground soon after this start or
        // the system stops the app; onStartCommand does that on every start.
        ContextCompat.startForegroundService(context, new Intent(context, BackgroundService.class));
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, BackgroundService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Android requires a channel for the notification from Android 8 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start asks for the service in the foreground again.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_notify_sync_noanim)
            .setContentTitle(getString(R.string.app_name))
            .setOngoing(true)
            .build());
        // START_STICKY makes the system recreate the service after it kills the process; the null
        // intent it then passes is not read here.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Null refuses binding, so the service can only be started and stopped.
        return null;
    }
}
