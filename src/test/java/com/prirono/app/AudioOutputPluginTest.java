/*
 * Robolectric tests of AudioOutputPlugin against the audio manager's shadow and AudioPlayer's
 * static routing state. Of the five listed outputs, the plugin reports only the speaker, wired and
 * Bluetooth ones, each with a kind|name-or-address key. Keys pin a device either for all players
 * or for one. When a pinned device disappears its players are silenced and unpinned, and when it
 * returns the pins come back. Device changes arrive through posted callbacks, so tests run the
 * main looper before checking.
 */
package com.prirono.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.provider.Settings;

import com.ryanheise.just_audio.AudioPlayer;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioOutputPluginTest {
    private static final String CHANNEL = AudioOutputPlugin.CHANNEL;
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAudioManager audio = shadowOf(app.getSystemService(AudioManager.class));
    private final AudioDeviceInfo speaker = device(1, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, "Speaker", "");
    private final AudioDeviceInfo headset = device(2, AudioDeviceInfo.TYPE_WIRED_HEADSET, "H1", "");
    private final AudioDeviceInfo buds = device(3, AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, "Buds", "AA:BB");
    private final AudioDeviceInfo earpiece = device(4, AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, "Ear", "");
    private final AudioDeviceInfo telephony = device(5, AudioDeviceInfo.TYPE_TELEPHONY, "Tel", "");
    private Dart dart;

    /** An output as the audio manager lists it. */
    private static AudioDeviceInfo device(int id, int type, String name, String address) {
        AudioDeviceInfo device = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        Object port = ReflectionHelpers.getField(device, "mPort");
        ReflectionHelpers.setField(port, "mName", name);
        ReflectionHelpers.setField(port, "mAddress", address);
        ReflectionHelpers.setField(ReflectionHelpers.getField(port, "mHandle"), "mId", id);
        return device;
    }

    @Before
    public void setUp() {
        // These fields are static and shared with the plugin, so each test starts with no pins and
        // nothing silenced.
        AudioPlayer.preferredDeviceForAll = null;
        AudioPlayer.preferredDeviceById.clear();
        AudioPlayer.allSilenced = false;
        AudioPlayer.silencedIds.clear();
        audio.setOutputDevices(Arrays.asList(speaker, headset, buds, earpiece, telephony));
        dart = new Dart();
    }

    @Test
    public void routingFollowsTheDevicesAndTheirChanges() {
        // Earpiece and telephony are left out. The speaker and wired keys end with the name, the
        // Bluetooth key with the address.
        assertEquals("success: [{id=1, key=builtin|Speaker, name=Speaker, kind=builtin}, "
                + "{id=2, key=wired|H1, name=H1, kind=wired}, "
                + "{id=3, key=bluetoothA2dp|AA:BB, name=Buds, kind=bluetoothA2dp}]",
                dart.call(CHANNEL, "devices").toString());

        assertEquals("success: true", dart.call(CHANNEL, "setPreferred", "key", "bluetoothA2dp|AA:BB").toString());
        assertSame(buds, AudioPlayer.preferredDeviceForAll);
        assertEquals("success: true", dart.call(CHANNEL, "setPreferredForPlayer", "playerId", "p1", "key", "wired|H1").toString());
        assertSame(headset, AudioPlayer.preferredDeviceById.get("p1"));
        assertEquals("error bad_args: playerId required", dart.call(CHANNEL, "setPreferredForPlayer", "key", "wired|H1").toString());

        // Releasing a player forgets its pin, so losing that device afterwards does not silence
        // it.
        assertEquals("success: null", dart.call(CHANNEL, "releasePlayer", "playerId", "p1").toString());
        assertFalse(AudioPlayer.preferredDeviceById.containsKey("p1"));
        audio.removeOutputDevice(headset, true);
        Dart.idle();
        assertFalse(AudioPlayer.silencedIds.contains("p1"));
        // The removal sends one changed call carrying the remaining outputs, in the same form that
        // devices answers with.
        assertEquals(Arrays.asList(CHANNEL + " changed [{id=1, key=builtin|Speaker, name=Speaker, kind=builtin}, "
                + "{id=3, key=bluetoothA2dp|AA:BB, name=Buds, kind=bluetoothA2dp}]"), dart.heard);

        // A key with no present device answers false and clears the all-players pin; a null key
        // does the same without silencing all players.
        assertEquals("success: false", dart.call(CHANNEL, "setPreferred", "key", "wired|H1").toString());
        assertNull(AudioPlayer.preferredDeviceForAll);
        dart.call(CHANNEL, "setPreferred", "key", "builtin|Speaker");
        assertEquals("success: false", dart.call(CHANNEL, "setPreferred", "key", null).toString());
        assertNull(AudioPlayer.preferredDeviceForAll);
        assertFalse(AudioPlayer.allSilenced);
    }

    @Test
    public void removingAChosenDeviceSilencesItsPlayersAndItsReturnPinsThemAgain() {
        dart.call(CHANNEL, "setPreferred", "key", "bluetoothA2dp|AA:BB");
        dart.call(CHANNEL, "setPreferredForPlayer", "playerId", "p1", "key", "bluetoothA2dp|AA:BB");
        dart.call(CHANNEL, "setPreferredForPlayer", "playerId", "p2", "key", "wired|H1");
        // An unknown key answers false and silences that player at once.
        assertEquals("success: false", dart.call(CHANNEL, "setPreferredForPlayer", "playerId", "p3", "key", "usb|Dac").toString());
        assertEquals(Arrays.asList("p3"), Arrays.asList(AudioPlayer.silencedIds.toArray()));

        // Losing the Bluetooth output silences and unpins everything pinned to it, both all
        // players and p1, while p2 keeps its wired pin.
        audio.removeOutputDevice(buds, true);
        Dart.idle();
        assertTrue(AudioPlayer.allSilenced);
        assertNull(AudioPlayer.preferredDeviceForAll);
        assertTrue(AudioPlayer.silencedIds.contains("p1"));
        assertNull(AudioPlayer.preferredDeviceById.get("p1"));
        assertFalse(AudioPlayer.silencedIds.contains("p2"));
        assertSame(headset, AudioPlayer.preferredDeviceById.get("p2"));
        assertEquals(1, dart.heard.size());

        // The returning output pins p1 and all players again, so their keys are kept while the
        // device is gone.
        audio.addOutputDevice(buds, true);
        Dart.idle();
        assertSame(buds, AudioPlayer.preferredDeviceById.get("p1"));
        assertSame(buds, AudioPlayer.preferredDeviceForAll);
        assertEquals(2, dart.heard.size());
    }

    @Test
    public void bluetoothPermissionIsAskedOnceAndAnsweredOnTheResult() {
        assertEquals("success: false", dart.call(CHANNEL, "hasPermission").toString());
        Dart.Answer request = dart.call(CHANNEL, "requestPermission");
        assertEquals("no answer yet", request.toString());
        // The prompt's request code is needed to answer it through Dart.permissionResult.
        int code = shadowOf(dart.activity).getLastRequestedPermission().requestCode;
        // While the prompt is open, another request answers false at once.
        assertEquals("success: false", dart.call(CHANNEL, "requestPermission").toString());

        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        dart.permissionResult(code, Manifest.permission.BLUETOOTH_CONNECT, PackageManager.PERMISSION_GRANTED);
        assertEquals("success: true", request.toString());
        // Gaining the grant also sends one call back to Dart.
        assertEquals(1, dart.heard.size());
        assertEquals("success: true", dart.call(CHANNEL, "hasPermission").toString());
        assertEquals("success: true", dart.call(CHANNEL, "requestPermission").toString());

        assertEquals("success: true", dart.call(CHANNEL, "openBluetoothSettings").toString());
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(dart.activity).getNextStartedActivity().getAction());
    }
}
