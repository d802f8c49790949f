/*
 * Reports and requests the runtime notification permission over its method channel through the
 * "status", "request" and "openAppSettings" calls. Status is derived fresh each time from three
 * inputs: the grant check, a saved flag recording that a request has completed, and the activity's
 * rationale answer. A request parks its result until the permission callback answers it after the
 * user decides. The host attaches and detaches the activity binding, and while attached the plugin
 * registers itself on it as a permission listener.
 */
package com.prirono.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import kotlin.jvm.internal.DefaultConstructorMarker;

import unnamed.ActivityPluginBinding;
import unnamed.ActivityBindingImpl;
import unnamed.ActivityAware;
import unnamed.MethodCallHandler;
import unnamed.MethodResult;
import unnamed.MethodCall;
import unnamed.FlutterPluginBinding;
import unnamed.FlutterPlugin;
import unnamed.RequestPermissionsResultListener;
import unnamed.MethodChannel;

/** Estado de permisos en runtime (notificaciones). Si ya se preguntó y el SO no ofrece mostrar la
 * justificación, se reporta "permanentlyDenied" y el único camino es llevar al usuario a Ajustes. */
public final class PermissionsPlugin implements FlutterPlugin, ActivityAware, MethodCallHandler, RequestPermissionsResultListener {
    public static final String CHANNEL = "com.prirono.app/permissions";
    private static final String PREFS = "prirono_permissions";
    private static final String KEY_ASKED = "notifications_asked";
    /**
     * Request code used to pick this plugin's answer out of the shared permission callbacks.
     */
    private static final int REQ_NOTIFICATIONS = 7302;
    public static final Companion Companion = new Companion(null);

    private MethodChannel channel;
    private Context context;
    private ActivityPluginBinding binding;
    /**
     * Result of the one request in flight, answered and cleared in onRequestPermissionsResult.
     */
    private MethodResult pending;

    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33; earlier releases allow
     * notifications without asking.
     */
    private final boolean getNeedsRuntimeGrant() {
        return Build.VERSION.SDK_INT >= 33;
    }

    private final String notificationStatus() {
        Context ctx = context;
        if (ctx == null) return "denied";
        if (!getNeedsRuntimeGrant()) return "notApplicable";
        if (ctx.checkSelfPermission("android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED) return "granted";
        // The flag is set only after a request result arrives, so a user who was never asked reads
        // "denied", not "permanentlyDenied".
        boolean asked = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ASKED, false);
        ActivityPluginBinding ab = binding;
        Activity activity = ab != null ? ((ActivityBindingImpl) ab).activity : null;
        // For example, asked true with rationale true gives "denied", while asked true with
        // rationale false gives "permanentlyDenied". With no activity, rationale counts as false.
        boolean rationale = activity != null && activity.shouldShowRequestPermissionRationale("android.permission.POST_NOTIFICATIONS");
        return (asked && !rationale) ? "permanentlyDenied" : "denied";
    }

    private final boolean openSettings() {
        Context ctx = context;
        ActivityPluginBinding ab = binding;
        Activity activity = ab != null ? ((ActivityBindingImpl) ab).activity : null;
        // Prefers the activity and falls back to the application context.
        Context base = activity != null ? activity : ctx;
        if (base == null) return false;
        try {
            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
                    .setData(Uri.fromParts("package", base.getPackageName(), null))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            base.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private final void requestNotifications(MethodResult result) {
        ActivityPluginBinding ab = binding;
        Activity activity = ab != null ? ((ActivityBindingImpl) ab).activity : null;
        if (!getNeedsRuntimeGrant()) {
            result.success("notApplicable");
            return;
        }
        // Without an activity, or while an earlier request is still open, the current status is
        // answered at once rather than queued.
        if (activity == null || pending != null) {
            result.success(notificationStatus());
            return;
        }
        // Stored before asking so the callback can answer this call.
        pending = result;
        activity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, REQ_NOTIFICATIONS);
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
        MethodChannel ch = channel;
        if (ch != null) ch.setMethodCallHandler(null);
        channel = null;
        context = null;
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        // Kept so that status and request can reach the current activity; the plugin also adds
        // itself as a permission listener on it.
        this.binding = binding;
        ((ActivityBindingImpl) binding).permissionListeners.add(this);
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // A configuration change is handled as a full detach and later reattach, and a pending
        // result is kept across it.
        onDetachedFromActivity();
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        onAttachedToActivity(binding);
    }

    @Override
    public void onDetachedFromActivity() {
        ActivityPluginBinding ab = binding;
        if (ab != null) ((ActivityBindingImpl) ab).permissionListeners.remove(this);
        binding = null;
    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Other request codes return false so other listeners can handle them.
        if (requestCode != REQ_NOTIFICATIONS) return false;
        Context ctx = context;
        if (ctx != null) {
            SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    // Any result, granted or not, marks the permission as asked.
                    SharedPreferences.Editor e2 = editor.putBoolean(KEY_ASKED, true);
                    if (e2 != null) e2.apply();
                }
            }
        }
        MethodResult p = pending;
        // Cleared before answering so a new request can start; the status is computed after the
        // user's decision.
        pending = null;
        if (p != null) p.success(notificationStatus());
        return true;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodResult result) {
        String method = call.method;
        if (method != null) {
            // Switching on the hash and then checking equals picks the method, and a hash match
            // with a different name falls through to notImplemented.
            switch (method.hashCode()) {
                case -892481550:
                    if (method.equals("status")) {
                        result.success(notificationStatus());
                        return;
                    }
                    break;
                case 347240634:
                    if (method.equals("openAppSettings")) {
                        result.success(openSettings());
                        return;
                    }
                    break;
                case 1095692943:
                    if (method.equals("request")) {
                        requestNotifications(result);
                        return;
                    }
                    break;
            }
        }
        result.notImplemented();
    }

    public static final class Companion {
        private Companion() {}
        public Companion(DefaultConstructorMarker marker) { this(); }
    }
}
