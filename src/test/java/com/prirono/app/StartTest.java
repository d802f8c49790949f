/*
 * Checks, through one Dart helper, that an unknown method on each of Dart.CHANNELS is answered
 * notImplemented and that acquire holds one Wi-Fi lock. It then checks that destroying the
 * activity frees the lock and leaves calls unhandled.
 */
package com.prirono.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startAttachesEachPluginAndDestroyDetachesThem() {
        Dart dart = new Dart();
        for (String channel : Dart.CHANNELS) {
            assertEquals(channel, "notImplemented", dart.call(channel, "noSuchMethod").toString());
        }
        assertEquals("success: null", dart.call(MulticastLockPlugin.CHANNEL, "acquire").toString());
        // Robolectric's shadow counts the locks held on the application's WifiManager, which
        // acquire raised to one.
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService("wifi");
        assertEquals(1, shadowOf(wifi).getActiveLockCount());

        // Robolectric's controller runs the activity's pause, stop and destroy callbacks in that
        // order.
        dart.controller.pause().stop().destroy();
        assertEquals(0, shadowOf(wifi).getActiveLockCount());
        // The handlers are gone with the plugins.
        assertEquals("notImplemented", dart.call(ListeningPlugin.CHANNEL, "start").toString());
    }
}
