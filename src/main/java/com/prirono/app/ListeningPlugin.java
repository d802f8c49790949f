package com.prirono.app;

import android.content.Context;
import android.content.Intent;

import unnamed.Api26Helper;
import unnamed.CallHandler;
import unnamed.CallResult;
import unnamed.ChannelCall;
import unnamed.ConstructorMarker;
import unnamed.EngineBinding;
import unnamed.EnginePlugin;
import unnamed.Equality;
import unnamed.PlatformChannel;

/** Expone el servicio foreground ListeningService al lado Dart (start/stop). */
public final class ListeningPlugin implements EnginePlugin, CallHandler {
    public static final String CHANNEL = "com.prirono.app/listening";
    public static final Companion Companion = new Companion(null);

    private PlatformChannel channel;
    private Context context;

    @Override
    public void onAttachedToEngine(EngineBinding binding) {
        context = binding.context;
        PlatformChannel ch = new PlatformChannel(binding.messenger, CHANNEL);
        ch.setHandler(this);
        channel = ch;
    }

    @Override
    public void onDetachedFromEngine(EngineBinding binding) {
        // Clearing the handler stops calls from reaching a plugin whose context is about to be
        // dropped.
        PlatformChannel ch = channel;
        if (ch != null) ch.setHandler(null);
        channel = null;
        context = null;
    }

    /**
     * Only "start" and "stop" are handled. Before attach or after detach there is no context, and
     * every call fails with error code "listening".
     */
    @Override
    public void onMethodCall(ChannelCall call, CallResult result) {
        Context ctx = context;
        if (ctx == null) {
            result.error("listening", "no context", null);
            return;
        }
        try {
            Intent intent = new Intent(ctx, ListeningService.class);
            String method = call.method;
            if (Equality.areEqual(method, "start")) {
                // A foreground-service start obliges the service to call startForeground soon
                // after, which ListeningService does in onStartCommand.
                Api26Helper.startForegroundService(ctx, intent);
                result.success(null);
            } else if (Equality.areEqual(method, "stop")) {
                ctx.stopService(intent);
                result.success(null);
            } else {
                result.notImplemented();
            }
        } catch (Exception e) {
            result.error("listening", e.getMessage(), null);
        }
    }

    public static final class Companion {
        private Companion() {}
        public Companion(ConstructorMarker marker) { this(); }
    }
}
