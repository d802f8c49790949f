package com.prirono.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.ryanheise.just_audio.AudioPlayer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.collections.MapsKt;

import unnamed.ActivityAware;
import unnamed.ActivityBindingImpl;
import unnamed.ActivityPluginBinding;
import unnamed.FlutterPlugin;
import unnamed.FlutterPluginBinding;
import unnamed.MethodCall;
import unnamed.MethodCallHandler;
import unnamed.MethodChannel;
import unnamed.MethodResult;
import unnamed.RequestPermissionsResultListener;

public final class AudioOutputPlugin
    implements FlutterPlugin, ActivityAware, MethodCallHandler,
               RequestPermissionsResultListener {

  public static final String CHANNEL = "com.prirono.app/audio_output";

  private static final String TAG = "audio-out";
  private static final int REQ_BT = 7303;

  public static final Companion Companion = new Companion();

  private Context context;
  private ActivityPluginBinding binding;
  private MethodChannel channel;
  private AudioManager audio;

  // The device key picked for all players; null means the default route.
  private String wantedKey;

  // Per-player choice: playerId -> device key (a null key means the default route).
  private final Map<String, String> playerKeys = new LinkedHashMap<>();

  /**
   * At most one permission request is awaited; its result is answered from
   * onRequestPermissionsResult.
   */
  private MethodResult pending;

  // AudioDeviceCallback events are delivered on this handler.
  private final Handler main = new Handler(Looper.getMainLooper());

  private final AudioDeviceCallback callback = new AudioDeviceCallback() {
    @Override
    public void onAudioDevicesAdded(AudioDeviceInfo[] devices) {
      changed("added");
    }

    @Override
    public void onAudioDevicesRemoved(AudioDeviceInfo[] devices) {
      // Checked before `changed` is broadcast, so Dart only ever hears about a
      // route that is already silenced.
      if (wantedKey != null) {
        for (AudioDeviceInfo d : devices) {
          if (keyOf(d).equals(wantedKey)) {
            Log.i(TAG, "wanted device removed: silencing");
            AudioPlayer.silenceAll();
            AudioPlayer.setPreferredDeviceForAll(null);
            break;
          }
        }
      }
      // Each player pinned to a device that just left is silenced and unpinned. Its entry stays,
      // so the device is applied again if it returns.
      for (Map.Entry<String, String> e : playerKeys.entrySet()) {
        String playerId = e.getKey();
        String key = e.getValue();
        if (key == null) continue;
        for (AudioDeviceInfo d : devices) {
          if (keyOf(d).equals(key)) {
            Log.i(TAG, "player " + playerId + ": device removed, silencing");
            AudioPlayer.silenceId(playerId);
            AudioPlayer.setPreferredDeviceForId(playerId, null);
            break;
          }
        }
      }
      changed("removed");
    }
  };

  @Override
  public void onAttachedToEngine(FlutterPluginBinding flutterBinding) {
    context = flutterBinding.applicationContext;
    audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    MethodChannel ch = new MethodChannel(flutterBinding.binaryMessenger, CHANNEL);
    ch.setMethodCallHandler(this);
    channel = ch;
    if (audio != null) {
      // Device events run on the main looper, the same thread that handles channel calls, so both
      // touch wantedKey and playerKeys from one thread.
      audio.registerAudioDeviceCallback(callback, main);
    }
  }

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding flutterBinding) {
    // Unregistered before audio is cleared so no device event arrives after detach.
    if (audio != null) audio.unregisterAudioDeviceCallback(callback);
    if (channel != null) channel.setMethodCallHandler(null);
    channel = null;
    context = null;
    audio = null;
  }

  @Override
  public void onAttachedToActivity(ActivityPluginBinding activityBinding) {
    // Registers for the BLUETOOTH_CONNECT permission result.
    binding = activityBinding;
    ((ActivityBindingImpl) activityBinding).permissionListeners.add(this);
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {
    // A configuration change drops the permission listener; onReattachedToActivityForConfigChanges
    // adds it back. An awaited request stays in pending across the change.
    onDetachedFromActivity();
  }

  @Override
  public void onReattachedToActivityForConfigChanges(ActivityPluginBinding activityBinding) {
    onAttachedToActivity(activityBinding);
  }

  @Override
  public void onDetachedFromActivity() {
    if (binding != null) {
      ((ActivityBindingImpl) binding).permissionListeners.remove(this);
    }
    binding = null;
  }

  @Override
  public void onMethodCall(MethodCall call, MethodResult result) {
    if (call.method == null) {
      result.notImplemented();
      return;
    }
    switch (call.method) {
      case "devices":
        result.success(listDevices());
        break;
      case "setPreferred":
        // A null or missing key clears the global preference and returns to the default route.
        String wanted = (String) call.argument("key");
        result.success(setPreferred(wanted));
        break;
      case "hasPermission":
        result.success(hasPermission());
        break;
      case "requestPermission":
        requestPermission(result);
        break;
      case "openBluetoothSettings":
        result.success(openBluetoothSettings());
        break;
      case "setPreferredForPlayer":
        String pid = (String) call.argument("playerId");
        if (pid == null) {
          result.error("bad_args", "playerId required", null);
          return;
        }
        String dk = (String) call.argument("key");
        result.success(setPreferredForPlayer(pid, dk));
        break;
      case "releasePlayer":
        String pid2 = (String) call.argument("playerId");
        // A missing playerId is ignored and still answered with success.
        if (pid2 != null) releasePlayer(pid2);
        result.success(null);
        break;
      default:
        result.notImplemented();
    }
  }

  private boolean hasPermission() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true; // not a permission before 12
    if (context == null) return false;
    return context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
         == PackageManager.PERMISSION_GRANTED;
  }

  // Answers true at once when already granted; false when there is no activity
  // or a request is still open.
  private void requestPermission(final MethodResult result) {
    if (hasPermission()) {
      result.success(true);
      return;
    }
    Activity activity =
        binding != null ? ((ActivityBindingImpl) binding).activity : null;
    // A second request while one is still open is refused.
    if (activity == null || pending != null) {
      result.success(false);
      return;
    }
    pending = result;
    activity.requestPermissions(
        new String[] {android.Manifest.permission.BLUETOOTH_CONNECT}, REQ_BT);
  }

  // Prefers the activity; otherwise starts from the application context.
  private boolean openBluetoothSettings() {
    Context ctx = binding != null ? ((ActivityBindingImpl) binding).activity : null;
    if (ctx == null) ctx = context;
    if (ctx == null) return false;
    try {
      Intent i = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      ctx.startActivity(i);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  @Override
  public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Other request codes return false so other listeners can take them.
    if (requestCode != REQ_BT) return false;
    MethodResult p = pending;
    pending = null;
    // Answers with a fresh permission check rather than grantResults.
    if (p != null) p.success(hasPermission());
    // The device list is re-sent and preferences re-applied after every answer, granted or not.
    main.post(() -> changed("permission"));
    return true;
  }

  private String addressOf(AudioDeviceInfo d) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      String a = d.getAddress();
      if (a != null) return a;
    }
    // Below API 28, or with no address, the key falls back to the product name.
    return "";
  }

  private String keyOf(AudioDeviceInfo d) {
    String address = addressOf(d);
    // A wired headset with no address and product name "H1" gives "wired|H1". Devices of the same
    // kind and name without an address share a key, and the first listed one wins.
    String id = address.isEmpty() ? (d.getProductName() != null ? d.getProductName().toString() : "") : address;
    return kindOf(d) + "|" + id;
  }

  private List<AudioDeviceInfo> outputs() {
    // With no AudioManager there are no outputs, so no key can match.
    if (audio == null) return EmptyList.INSTANCE;
    AudioDeviceInfo[] all = audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
    return all != null ? ArraysKt.asList(all) : EmptyList.INSTANCE;
  }

  private List<Map<String, Object>> listDevices() {
    List<Map<String, Object>> out = new ArrayList<>();
    for (AudioDeviceInfo d : outputs()) {
      // Telephony and earpiece routes are not offered.
      if (d.getType() == AudioDeviceInfo.TYPE_TELEPHONY) continue;
      if (d.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) continue;
      out.add(MapsKt.mapOf(
          new Pair<>("id", d.getId()),
          new Pair<>("key", keyOf(d)),
          new Pair<>("name", d.getProductName() != null ? d.getProductName().toString() : ""),
          new Pair<>("kind", kindOf(d))
      ));
    }
    return out;
  }

  /**
   * Types not listed here are reported as "other". That string is also part of the device key.
   */
  private String kindOf(AudioDeviceInfo d) {
    switch (d.getType()) {
      case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER: return "builtin";
      case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
      case AudioDeviceInfo.TYPE_WIRED_HEADSET:
      case AudioDeviceInfo.TYPE_LINE_ANALOG:
      case AudioDeviceInfo.TYPE_LINE_DIGITAL: return "wired";
      case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP: return "bluetoothA2dp";
      case AudioDeviceInfo.TYPE_BLUETOOTH_SCO: return "bluetoothSco";
      case AudioDeviceInfo.TYPE_BLE_HEADSET:
      case AudioDeviceInfo.TYPE_BLE_SPEAKER:
      case AudioDeviceInfo.TYPE_BLE_BROADCAST: return "bluetoothLe";
      case AudioDeviceInfo.TYPE_USB_DEVICE:
      case AudioDeviceInfo.TYPE_USB_ACCESSORY:
      case AudioDeviceInfo.TYPE_USB_HEADSET: return "usb";
      case AudioDeviceInfo.TYPE_HDMI:
      case AudioDeviceInfo.TYPE_HDMI_ARC: return "hdmi";
      default: return "other";
    }
  }

  private boolean setPreferred(String key) {
    wantedKey = key;
    return applyWanted();
  }

  // Resolve the wanted key against the live output list and apply it to the
  // audio pipeline.
  private boolean applyWanted() {
    if (wantedKey == null) {
      AudioPlayer.setPreferredDeviceForAll(null);
      // Returns false even though the default route was applied, so false means "no device
      // pinned".
      return false;
    }
    AudioDeviceInfo target = null;
    for (AudioDeviceInfo d : outputs()) if (keyOf(d).equals(wantedKey)) { target = d; break; }

    // An absent device passes null, so the players fall back to the default route and are not
    // silenced. Per-player choices behave differently.
    AudioPlayer.setPreferredDeviceForAll(target);
    Log.i(TAG, "preferred device -> "
        + (target != null ? kindOf(target) + ":" + target.getProductName() : "none (absent)"));

    return target != null;
  }

  private boolean setPreferredForPlayer(String playerId, String deviceKey) {
    playerKeys.put(playerId, deviceKey);
    return applyPlayer(playerId);
  }

  private boolean applyPlayer(String playerId) {
    // A player that was never set, or was released, is left untouched.
    if (!playerKeys.containsKey(playerId)) return false;
    String key = playerKeys.get(playerId);
    AudioDeviceInfo target = null;
    if (key != null) {
      for (AudioDeviceInfo d : outputs()) if (keyOf(d).equals(key)) { target = d; break; }
    }
    AudioPlayer.setPreferredDeviceForId(playerId, target);
    // A player's chosen device that is absent silences that player instead of letting it fall back
    // to the default route.
    if (key != null && target == null) {
      AudioPlayer.silenceId(playerId);
    }
    Log.i(TAG, "player " + playerId + " -> " + (target != null
        ? kindOf(target) + ":" + target.getProductName()
        : key == null ? "default route" : "none (absent)"));
    return target != null;
  }

  private void releasePlayer(String playerId) {
    // The entry is removed so later device changes no longer re-apply or silence this player.
    playerKeys.remove(playerId);
    AudioPlayer.unpin(playerId);
    Log.i(TAG, "player " + playerId + " released");
  }

  // Re-applies every preference against the new device list and tells Dart.
  private void changed(String reason) {
    List<Map<String, Object>> devices = listDevices();
    List<String> ks = new ArrayList<>();
    for (Map<String, Object> d : devices) ks.add(d.get("kind") + ":" + d.get("name"));
    Log.i(TAG, "devices changed (" + reason + "): " + ks);
    // The global preference is applied first, then each player's own.
    applyWanted();
    // Keys are copied before looping over them.
    for (String pid : CollectionsKt.toList(playerKeys.keySet())) {
      applyPlayer(pid);
    }
    // After detach the channel is null and no event is sent, but preferences are still re-applied.
    if (channel != null) channel.invokeMethod("changed", devices, null);
  }

  public static final class Companion {
    private Companion() {}
  }
}
