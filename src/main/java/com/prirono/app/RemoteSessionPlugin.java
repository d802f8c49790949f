/*
 * Holds a partial CPU wake lock plus Wi-Fi locks for high performance and, from API 29, low
 * latency. The locks are taken on "acquire" and dropped on "release" or engine detach, and the
 * plugin also checks and asks for exemption from battery optimisation. Each lock is created
 * lazily, kept in a field, made non-reference-counted and acquired only when not already held, so
 * repeated acquires stack nothing. "acquire" answers with a text showing each lock's held state.
 */
package com.prirono.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import kotlin.jvm.internal.DefaultConstructorMarker;

import unnamed.MethodCallHandler;
import unnamed.MethodResult;
import unnamed.MethodCall;
import unnamed.FlutterPluginBinding;
import unnamed.FlutterPlugin;
import unnamed.MethodChannel;

/** Mantiene activos la CPU y el Wi-Fi (wake lock y Wi-Fi locks de alto rendimiento y baja latencia)
 * durante la sesión remota, y guía al usuario a sacar la app de la optimización de batería. */
public final class RemoteSessionPlugin implements FlutterPlugin, MethodCallHandler {
    public static final String CHANNEL = "com.prirono.app/remote_session";
    private static final String TAG = "PrironoRemote";
    public static final RemoteSessionPlugin.Companion Companion = new Companion(null);

    private MethodChannel channel;
    private Context context;
    /**
     * Lock fields are null until the first acquire and again after each release.
     */
    private PowerManager.WakeLock wake;
    private WifiManager.WifiLock wifiHigh;
    private WifiManager.WifiLock wifiLow;

    /**
     * For example, on API 28 with Wi-Fi present the result is "wake=true wifiHigh=true
     * wifiLow=null", because the low-latency lock is never created there.
     */
    private final String acquire() {
        Context ctx = context;
        // Returned as the status text instead of an error.
        if (ctx == null) return "no-context";
        if (wake == null) {
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            // PARTIAL_WAKE_LOCK keeps the CPU running while the screen may turn off.
            PowerManager.WakeLock created = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "prirono:remote");
            // Without reference counting, one release undoes any number of acquires.
            created.setReferenceCounted(false);
            wake = created;
        }
        PowerManager.WakeLock wl = wake;
        if (wl != null && !wl.isHeld()) wl.acquire();
        // Looked up on the application context; a null or other result skips both Wi-Fi locks,
        // which then show as null.
        Object wm = ctx.getApplicationContext().getSystemService("wifi");
        WifiManager wifi = wm instanceof WifiManager ? (WifiManager) wm : null;
        if (wifi != null) {
            if (wifiHigh == null) {
                WifiManager.WifiLock l = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "prirono-remote-hp");
                l.setReferenceCounted(false);
                wifiHigh = l;
            }
            WifiManager.WifiLock wl2 = wifiHigh;
            if (wl2 != null && !wl2.isHeld()) wl2.acquire();
            // WIFI_MODE_FULL_LOW_LATENCY exists only from API 29.
            if (Build.VERSION.SDK_INT >= 29) {
                if (wifiLow == null) {
                    WifiManager.WifiLock l = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_LOW_LATENCY, "prirono-remote-ll");
                    l.setReferenceCounted(false);
                    wifiLow = l;
                }
                WifiManager.WifiLock wl3 = wifiLow;
                if (wl3 != null && !wl3.isHeld()) wl3.acquire();
            }
        }
        PowerManager.WakeLock wl4 = wake;
        // Boxed so that a never-created lock prints "null", which sets it apart from a created
        // lock that is not held.
        Boolean heldCpu = wl4 != null ? Boolean.valueOf(wl4.isHeld()) : null;
        WifiManager.WifiLock wl5 = wifiHigh;
        Boolean heldWifi = wl5 != null ? Boolean.valueOf(wl5.isHeld()) : null;
        WifiManager.WifiLock wl6 = wifiLow;
        Boolean heldWifiLow = wl6 != null ? Boolean.valueOf(wl6.isHeld()) : null;
        String status = "wake=" + heldCpu + " wifiHigh=" + heldWifi + " wifiLow=" + heldWifiLow;
        Log.i("PrironoRemote", "acquire " + status);
        return status;
    }

    private final boolean isIgnoring() {
        Context ctx = context;
        // Without a context it answers true.
        if (ctx == null) return true;
        Object svc = ctx.getSystemService("power");
        return ((PowerManager) svc).isIgnoringBatteryOptimizations(ctx.getPackageName());
    }

    /**
     * Swallows release errors but always nulls all three fields afterwards, so the next acquire
     * builds fresh locks.
     */
    private final void release() {
        try {
            PowerManager.WakeLock wl = wake;
            if (wl != null && wl.isHeld()) wl.release();
            WifiManager.WifiLock wl2 = wifiHigh;
            if (wl2 != null && wl2.isHeld()) wl2.release();
            WifiManager.WifiLock wl3 = wifiLow;
            if (wl3 != null && wl3.isHeld()) wl3.release();
            Log.i("PrironoRemote", "release");
        } catch (Exception ignored) {
        }
        wake = null;
        wifiHigh = null;
        wifiLow = null;
    }

    private final void requestIgnore() {
        Context ctx = context;
        if (ctx == null) return;
        // First tries the per-app exemption dialog; if starting it throws, it opens the general
        // battery-optimisation list instead, where the user must find the app.
        Intent intent = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS")
                .setData(Uri.parse("package:" + ctx.getPackageName()))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            ctx.startActivity(intent);
        } catch (Exception e) {
            ctx.startActivity(new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        context = binding.applicationContext;
        MethodChannel ch = new MethodChannel(binding.binaryMessenger, CHANNEL);
        ch.setMethodCallHandler(this);
        channel = ch;
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // Locks are dropped before the channel is unhooked so they are not held after the engine
        // detaches.
        release();
        MethodChannel ch = channel;
        if (ch != null) ch.setMethodCallHandler(null);
        channel = null;
        context = null;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodResult result) {
        // Any exception from the handlers, including the fallback settings launch, becomes a
        // "remote_session" error carrying its message.
        try {
            String method = call.method;
            if (method != null) {
                switch (method) {
                    case "acquire":
                        result.success(acquire());
                        return;
                    case "requestIgnoreBatteryOptimizations":
                        requestIgnore();
                        result.success(null);
                        return;
                    case "release":
                        release();
                        result.success(null);
                        return;
                    case "isIgnoringBatteryOptimizations":
                        result.success(Boolean.valueOf(isIgnoring()));
                        return;
                    default:
                        break;
                }
            }
            result.notImplemented();
        } catch (Exception e) {
            result.error("remote_session", e.getMessage(), null);
        }
    }

    public static final class Companion {
        private Companion() {}
        public Companion(DefaultConstructorMarker marker) { this(); }
    }
}
