/*
 * Robolectric tests of RemoteSessionPlugin's locks and battery settings through Dart. acquire
 * takes a wake lock and two Wi-Fi locks and reports each one's state. release drops them, a later
 * acquire takes new ones, and destroying the activity drops them without any release call. Battery
 * optimization status is read from the power manager at each call, and the request opens its
 * settings screen for this package.
 */
package com.prirono.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWifiManager;

@RunWith(RobolectricTestRunner.class)
public class RemoteSessionPluginTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowWifiManager wifi = shadowOf((WifiManager) app.getSystemService("wifi"));
    private final Dart dart = new Dart();

    @Test
    public void acquireHoldsTheLocksAndReleaseDropsThem() {
        assertEquals("success: wake=true wifiHigh=true wifiLow=true",
                dart.call(RemoteSessionPlugin.CHANNEL, "acquire").toString());
        PowerManager.WakeLock wake = ShadowPowerManager.getLatestWakeLock();
        assertEquals("prirono:remote", shadowOf(wake).getTag());
        assertTrue(wake.isHeld());
        // Both Wi-Fi locks are counted together by the one Wi-Fi shadow.
        assertEquals(2, wifi.getActiveLockCount());

        assertEquals("success: null", dart.call(RemoteSessionPlugin.CHANNEL, "release").toString());
        assertFalse(wake.isHeld());
        assertEquals(0, wifi.getActiveLockCount());
        // Fresh locks after a release.
        dart.call(RemoteSessionPlugin.CHANNEL, "acquire");
        // After release a new wake lock is made, so the latest one belongs to the second acquire.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(2, wifi.getActiveLockCount());

        // Tearing the activity down releases everything the second acquire took.
        dart.controller.pause().stop().destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(0, wifi.getActiveLockCount());
    }

    @Test
    public void batteryOptimizationsFollowThePowerManagerAndTheRequestOpensItsScreen() {
        assertEquals("success: false", dart.call(RemoteSessionPlugin.CHANNEL, "isIgnoringBatteryOptimizations").toString());
        // The answer follows this setting at each call, not a value kept from before.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations("com.prirono.app", true);
        assertEquals("success: true", dart.call(RemoteSessionPlugin.CHANNEL, "isIgnoringBatteryOptimizations").toString());

        assertEquals("success: null", dart.call(RemoteSessionPlugin.CHANNEL, "requestIgnoreBatteryOptimizations").toString());
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", request.getAction());
        assertEquals("package:com.prirono.app", request.getDataString());
    }
}
