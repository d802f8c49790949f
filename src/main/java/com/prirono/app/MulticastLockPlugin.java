package com.prirono.app;

import android.content.Context;
import android.net.wifi.WifiManager;

import unnamed.CallHandler;
import unnamed.CallResult;
import unnamed.ChannelCall;
import unnamed.ConstructorMarker;
import unnamed.EngineBinding;
import unnamed.EnginePlugin;
import unnamed.Equality;
import unnamed.PlatformChannel;

/** Retiene un WifiManager.MulticastLock para que el móvil reciba los paquetes multicast (SSDP),
 * que Android filtra por defecto. */
public final class MulticastLockPlugin implements EnginePlugin, CallHandler {
    public static final String CHANNEL = "com.prirono.app/multicast";
    public static final Companion Companion = new Companion(null);

    private PlatformChannel channel;
    private Context context;
    private WifiManager.MulticastLock lock;

    /**
     * Exceptions during release are swallowed, so lock always ends up null and the next acquire
     * creates a fresh lock.
     */
    private final void release() {
        try {
            WifiManager.MulticastLock multicastLock = lock;
            if (multicastLock != null && multicastLock.isHeld()) multicastLock.release();
        } catch (Exception ignored) {
        }
        lock = null;
    }

    @Override
    public void onAttachedToEngine(EngineBinding binding) {
        context = binding.context;
        PlatformChannel ch = new PlatformChannel(binding.messenger, CHANNEL);
        ch.setHandler(this);
        channel = ch;
    }

    @Override
    public void onDetachedFromEngine(EngineBinding binding) {
        // Released on detach so the lock is not left held once no Dart side can release it.
        release();
        PlatformChannel ch = channel;
        if (ch != null) ch.setHandler(null);
        channel = null;
        context = null;
    }

    @Override
    public void onMethodCall(ChannelCall call, CallResult result) {
        String method = call.method;
        if (Equality.areEqual(method, "acquire")) {
            try {
                // The lock is created lazily once. If there is no context or Wi-Fi service, lock
                // stays null and "acquire" still reports success without holding anything.
                if (lock == null) {
                    Context ctx = context;
                    Object wm = ctx != null ? ctx.getSystemService("wifi") : null;
                    WifiManager wifi = wm instanceof WifiManager ? (WifiManager) wm : null;
                    WifiManager.MulticastLock created = wifi != null ? wifi.createMulticastLock("prirono-ssdp") : null;
                    // Not reference-counted, so a single release drops it however many times
                    // acquire ran. The isHeld check also keeps repeated acquires from stacking.
                    if (created != null) created.setReferenceCounted(false);
                    lock = created;
                }
                WifiManager.MulticastLock multicastLock = lock;
                if (multicastLock != null && !multicastLock.isHeld()) multicastLock.acquire();
                result.success(null);
            } catch (Exception e) {
                result.error("multicast", e.getMessage(), null);
            }
        } else if (Equality.areEqual(method, "release")) {
            release();
            // Succeeds even when nothing was held.
            result.success(null);
        } else {
            result.notImplemented();
        }
    }

    public static final class Companion {
        private Companion() {}
        public Companion(ConstructorMarker marker) { this(); }
    }
}
