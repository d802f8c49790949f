/*
 * Runs as a started, unbindable foreground service whose only job is to show an ongoing
 * notification while it lives. Each start command makes sure the notification channel exists,
 * builds the notification with a tap action that opens the app's launcher activity when there is
 * one, and promotes the service to the foreground. Stopping it is left to the caller.
 */
package com.prirono.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import kotlin.jvm.internal.DefaultConstructorMarker;

import unnamed.Api26Helper;
import unnamed.Api29Helper;

/** Servicio foreground con notificación persistente mientras el modo Zazam reconoce música. */
public final class ListeningService extends Service {
    public static final String CHANNEL_ID = "prirono_listening";
    /**
     * Notification id passed to startForeground on releases below API 29.
     */
    public static final int NOTIFICATION_ID = 7410;
    public static final Companion Companion = new Companion(null);

    private final void createChannel() {
        // Notification channels exist only from API 26, so older releases post without one.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // An existing channel is reused rather than created again.
        if (Api26Helper.getChannel(mgr) != null) return;
        Api26Helper.prepareChannel();
        mgr.createNotificationChannel(Api26Helper.newChannel());
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Null means the service cannot be bound; it is only started and stopped.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        createChannel();
        // May be null when the package has no launcher activity, in which case the notification
        // has no tap action.
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        PendingIntent contentIntent = launch != null
                ? PendingIntent.getActivity(this, 0, launch,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)
                : null;
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? Api26Helper.newBuilder(this)
                : new Notification.Builder(this);
        Notification notification = builder
                .setContentTitle("Prirono · escuchando")
                .setContentText("Modo Zazam: reconociendo la música del local")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setOngoing(true)
                .setContentIntent(contentIntent)
                .build();
        if (Build.VERSION.SDK_INT >= 29) {
            Api29Helper.startForeground(this, notification);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
        // START_NOT_STICKY: if the process is killed, the service is not recreated until
        // "start" is called again.
        return START_NOT_STICKY;
    }

    public static final class Companion {
        private Companion() {}
        public Companion(DefaultConstructorMarker marker) { this(); }
    }
}
