/*
 * Robolectric tests of ListeningPlugin and ListeningService. The first test starts the service
 * through Dart, then runs the recorded service itself, because Robolectric only records started
 * services. It checks the low-importance channel, the ongoing notification that reopens
 * MainActivity and the media playback foreground type, then stop and an unknown method. The second
 * test shows that the service keeps a channel that already exists and that an unattached plugin
 * answers start with an error.
 */
package com.prirono.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ServiceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowService;

import unnamed.MethodCall;

@RunWith(RobolectricTestRunner.class)
public class ListeningPluginTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    @Test
    public void startRunsTheServiceInTheForegroundAndStopStopsIt() {
        Dart dart = new Dart();
        assertEquals("success: null", dart.call(ListeningPlugin.CHANNEL, "start").toString());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ListeningService.class.getName(), started.getComponent().getClassName());

        // Built from the recorded intent, then create and startCommand are called to reach the
        // foreground start.
        ListeningService service = Robolectric.buildService(ListeningService.class, started).create().startCommand(0, 1).get();
        NotificationChannel channel = notifications.getNotificationChannel(ListeningService.CHANNEL_ID);
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());
        ShadowService shadow = shadowOf(service);
        assertEquals(7410, shadow.getLastForegroundNotificationId());
        Notification notification = shadow.getLastForegroundNotification();
        assertEquals("Prirono · escuchando", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Modo Zazam: reconociendo la música del local", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.mipmap.ic_launcher, notification.getSmallIcon().getResId());
        assertEquals(ListeningService.CHANNEL_ID, notification.getChannelId());
        // Ongoing marks the notification as one the user cannot swipe away while listening runs.
        assertNotEquals(0, notification.flags & Notification.FLAG_ONGOING_EVENT);
        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), reopen.getComponent().getClassName());
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK, service.getForegroundServiceType());

        assertEquals("success: null", dart.call(ListeningPlugin.CHANNEL, "stop").toString());
        assertEquals(ListeningService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals("notImplemented", dart.call(ListeningPlugin.CHANNEL, "pause").toString());
    }

    @Test
    public void anExistingChannelIsLeftAsItWasAndNoContextIsAnError() {
        // Creating this id again would overwrite the name, so an unchanged name shows that the
        // service did not create the channel a second time.
        notifications.createNotificationChannel(
                new NotificationChannel(ListeningService.CHANNEL_ID, "Mine", NotificationManager.IMPORTANCE_HIGH));
        // Started without an intent, since only the channel is checked.
        Robolectric.buildService(ListeningService.class).create().startCommand(0, 1);
        NotificationChannel channel = notifications.getNotificationChannel(ListeningService.CHANNEL_ID);
        assertEquals("Mine", channel.getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());

        Dart.Answer answer = new Dart.Answer();
        // Called directly, without Dart or an engine, so the plugin never got a context.
        new ListeningPlugin().onMethodCall(new MethodCall("start", null), answer);
        assertEquals("error listening: no context", answer.toString());
    }
}
