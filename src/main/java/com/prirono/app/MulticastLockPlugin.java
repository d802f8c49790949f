/*
 * Lets the Dart side hold and drop a Wi-Fi multicast lock through "acquire" and "release" calls on
 * its channel. The lock is created lazily on the first acquire and kept in a field. It is dropped
 * on "release" and also when the engine detaches.
 */
package com.prirono.app;

import android.content.Context;
import android.net.wifi.WifiManager;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import unnamed.MethodCallHandler;
import unnamed.MethodResult;
import unnamed.MethodCall;
import unnamed.FlutterPluginBinding;
import unnamed.FlutterPlugin;
import unnamed.MethodChannel;

/** Retiene un WifiManager.MulticastLock para que el móvil reciba los paquetes multicast (SSDP),
 * que Android filtra por defecto. */
public final class MulticastLockPlugin implements FlutterPlugin, MethodCallHandler {
    public static final String CHANNEL = "com.prirono.app/multicast";
    public static final Companion Companion = new Companion(null);

    private MethodChannel channel;
    private Context context;
    /**
     * Null until the first acquire, and null again after each release, so the next acquire creates
     * a new lock.
     */
    private WifiManager.MulticastLock lock;

    private final void release() {
        // Errors from releasing are swallowed so the field is still cleared and detach still
        // finishes.
        try {
            WifiManager.MulticastLock multicastLock = lock;
            if (multicastLock != null && multicastLock.isHeld()) multicastLock.release();
        } catch (Exception ignored) {
        }
        lock = null;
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
        // Releasing before dropping the channel keeps the lock from staying held after the engine
        // detaches.
        release();
        MethodChannel ch = channel;
        if (ch != null) ch.setMethodCallHandler(null);
        channel = null;
        context = null;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodResult result) {
        String method = call.method;
        if (Intrinsics.areEqual(method, "acquire")) {
            try {
                if (lock == null) {
                    Context ctx = context;
                    // Without a context or a Wi-Fi service no lock is made, yet the call still
                    // reports success.
                    Object wm = ctx != null ? ctx.getSystemService("wifi") : null;
                    WifiManager wifi = wm instanceof WifiManager ? (WifiManager) wm : null;
                    WifiManager.MulticastLock created = wifi != null ? wifi.createMulticastLock("prirono-ssdp") : null;
                    // Not reference counted, so one release undoes any number of acquires.
                    if (created != null) created.setReferenceCounted(false);
                    lock = created;
                }
                WifiManager.MulticastLock multicastLock = lock;
                // The isHeld check means repeated "acquire" calls have no extra effect.
                if (multicastLock != null && !multicastLock.isHeld()) multicastLock.acquire();
                result.success(null);
            } catch (Exception e) {
                result.error("multicast", e.getMessage(), null);
            }
        } else if (Intrinsics.areEqual(method, "release")) {
            release();
            result.success(null);
        } else {
            result.notImplemented();
        }
    }

    public static final class Companion {
        private Companion() {}
        public Companion(DefaultConstructorMarker marker) { this(); }
    }
}
