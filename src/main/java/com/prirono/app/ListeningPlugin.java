/*
 * Bridges the "start" and "stop" calls on the listening method channel to the ListeningService
 * foreground service, answering null on success and an error with the exception message otherwise.
 * The application context saved at engine attach is the shared state. After detach it is null and
 * every call fails with "no context".
 */
package com.prirono.app;

import android.content.Context;
import android.content.Intent;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import unnamed.Api26Helper;
import unnamed.MethodCallHandler;
import unnamed.MethodResult;
import unnamed.MethodCall;
import unnamed.FlutterPluginBinding;
import unnamed.FlutterPlugin;
import unnamed.MethodChannel;

/** Expone el servicio foreground ListeningService al lado Dart (start/stop). */
public final class ListeningPlugin implements FlutterPlugin, MethodCallHandler {
    public static final String CHANNEL = "com.prirono.app/listening";
    public static final Companion Companion = new Companion(null);

    private MethodChannel channel;
    private Context context;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        // Application context, not an activity, so it stays valid for as long as the engine is
        // attached.
        context = binding.applicationContext;
        MethodChannel ch = new MethodChannel(binding.binaryMessenger, CHANNEL);
        ch.setMethodCallHandler(this);
        channel = ch;
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        MethodChannel ch = channel;
        if (ch != null) ch.setMethodCallHandler(null);
        // Nulling both makes later calls answer the "no context" error instead of using a detached
        // engine's context.
        channel = null;
        context = null;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodResult result) {
        Context ctx = context;
        if (ctx == null) {
            result.error("listening", "no context", null);
            return;
        }
        try {
            // The same explicit intent serves both commands, since stopService identifies the
            // service by its component.
            Intent intent = new Intent(ctx, ListeningService.class);
            String method = call.method;
            if (Intrinsics.areEqual(method, "start")) {
                Api26Helper.startForegroundService(ctx, intent);
                result.success(null);
            } else if (Intrinsics.areEqual(method, "stop")) {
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
        public Companion(DefaultConstructorMarker marker) { this(); }
    }
}
