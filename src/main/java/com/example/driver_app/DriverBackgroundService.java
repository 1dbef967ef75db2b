package com.example.driver_app;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/**
 * Keeps the app running in the foreground while the driver is online with the app in the background, so that
 * DriverMainActivity's trip polling and location updates go on. No polling or network of its own.
 */
public class DriverBackgroundService extends Service {
    private static final int NOTIFICATION_ID = 2001;
    private boolean onlineInBackground;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getStringExtra("action") : null;
        if ("GO_ONLINE".equals(action)) {
            onlineInBackground = true;
        } else if ("GO_OFFLINE".equals(action)) {
            onlineInBackground = false;
        }
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "DRIVER_CHANNEL")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("راننده")
                .setContentText(onlineInBackground ? "در پس‌زمینه آنلاین هستید" : "در پس‌زمینه آنلاین نیستید")
                .setOngoing(true)
                .build());
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
