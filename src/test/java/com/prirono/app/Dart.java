package com.prirono.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import unnamed.BinaryMessenger;
import unnamed.MethodCall;
import unnamed.MethodResult;

/**
 * Plays the Dart side: launches MainActivity as Android does, calls the plugins through its
 * engine's messenger and hears the calls that they send back.
 */
final class Dart {
    static final String[] CHANNELS = {
        ListeningPlugin.CHANNEL, MulticastLockPlugin.CHANNEL, PermissionsPlugin.CHANNEL,
        AudioOutputPlugin.CHANNEL, RemoteSessionPlugin.CHANNEL, ApkInstallerPlugin.CHANNEL,
    };

    /**
     * setup() takes the activity through create, start and resume, so the plugins are attached
     * before the first call.
     */
    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity activity = controller.get();
    final BinaryMessenger messenger = activity.getFlutterEngine().binaryMessenger;
    /** The calls that plugins sent to Dart, as "channel method arguments". */
    final List<String> heard = new ArrayList<>();

    Dart() {
        for (String channel : CHANNELS) {
            // Each handler records the call and never answers its result; calls on other channels
            // are not recorded.
            messenger.setDartHandler(channel, (call, result) -> heard.add(channel + " " + call.method + " " + call.arguments));
        }
    }

    /** Sends method with key, value, ... arguments, then runs the main looper so posted answers arrive. */
    Answer call(String channel, String method, Object... keysAndValues) {
        Map<String, Object> arguments = new LinkedHashMap<>();
        // Keys and values alternate. A trailing key without a value is dropped, null values are
        // kept, and no pairs give an empty map rather than null.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        Answer answer = new Answer();
        messenger.send(channel, new MethodCall(method, arguments), answer);
        idle();
        return answer;
    }

    /** Answers the activity's open permission prompt as Android does, then runs the main looper. */
    void permissionResult(int requestCode, String permission, int grantResult) {
        Intent data = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {permission})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {grantResult});
        // Android hands permission answers to the activity as an activity result under this who,
        // with names and results in these extras, so the activity's usual permission path runs.
        shadowOf(activity).internalCallDispatchActivityResult(
                "@android:requestPermissions:", requestCode, Activity.RESULT_OK, data);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One call's answer; its text is "success: value", "error code: message", "notImplemented" or "no answer yet". */
    static final class Answer implements MethodResult {
        /**
         * Every callback overwrites this text, so a later answer replaces an earlier one.
         */
        private String text = "no answer yet";

        @Override
        public void success(Object result) {
            // Concatenation prints a null result as null, as in "success: null".
            text = "success: " + result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            text = "error " + errorCode + ": " + errorMessage;
        }

        @Override
        public void notImplemented() {
            text = "notImplemented";
        }

        @Override
        public String toString() {
            return text;
        }
    }
}
