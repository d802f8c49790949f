/*
 * Robolectric tests of MulticastLockPlugin through Dart, counting held locks on the Wi-Fi
 * manager's shadow. Repeated acquire keeps exactly one lock held and release drops it. Release
 * with nothing held still succeeds, and acquire after a release holds a lock again.
 */
package com.prirono.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiManager;

@RunWith(RobolectricTestRunner.class)
public class MulticastLockPluginTest {
    /**
     * "wifi" is the value of Context.WIFI_SERVICE; the shadow counts every active lock this
     * manager made.
     */
    private final ShadowWifiManager wifi =
            shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService("wifi"));

    @Test
    public void acquireHoldsOneLockAndReleaseDropsIt() {
        Dart dart = new Dart();
        assertEquals("success: null", dart.call(MulticastLockPlugin.CHANNEL, "acquire").toString());
        assertEquals("success: null", dart.call(MulticastLockPlugin.CHANNEL, "acquire").toString());
        assertEquals(1, wifi.getActiveLockCount());
        assertEquals("success: null", dart.call(MulticastLockPlugin.CHANNEL, "release").toString());
        assertEquals(0, wifi.getActiveLockCount());
    }

    @Test
    public void releaseWithNothingHeldSucceedsAndAFreshAcquireHoldsAgain() {
        Dart dart = new Dart();
        assertEquals("success: null", dart.call(MulticastLockPlugin.CHANNEL, "release").toString());
        dart.call(MulticastLockPlugin.CHANNEL, "acquire");
        dart.call(MulticastLockPlugin.CHANNEL, "release");
        dart.call(MulticastLockPlugin.CHANNEL, "acquire");
        assertEquals(1, wifi.getActiveLockCount());
    }
}
