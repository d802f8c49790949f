/*
 * Robolectric tests of PermissionsPlugin's POST_NOTIFICATIONS flow through Dart. request opens the
 * system prompt and answers only when Dart.permissionResult delivers the outcome, while status and
 * a second request answer at once. A denial is stored in the prirono_permissions preferences only
 * when it carries the plugin's own request code. A later denial without rationale is then reported
 * as permanentlyDenied.
 */
package com.prirono.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionsPluginTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so each test launches its own activity and
     * channels.
     */
    private final Dart dart = new Dart();
    private final ShadowActivity activity = shadowOf(dart.activity);

    @Test
    public void requestPromptsAndAnswersOnThePermissionResult() {
        assertEquals("success: denied", dart.call(PermissionsPlugin.CHANNEL, "status").toString());
        Dart.Answer request = dart.call(PermissionsPlugin.CHANNEL, "request");
        ShadowActivity.PermissionsRequest prompt = activity.getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, prompt.requestedPermissions[0]);
        assertEquals("no answer yet", request.toString());
        // A second request while the prompt is open gets the status, without a new prompt.
        assertEquals("success: denied", dart.call(PermissionsPlugin.CHANNEL, "request").toString());
        assertSame(prompt, activity.getLastRequestedPermission());

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        dart.permissionResult(prompt.requestCode, Manifest.permission.POST_NOTIFICATIONS, PackageManager.PERMISSION_GRANTED);
        assertEquals("success: granted", request.toString());
        assertEquals("success: granted", dart.call(PermissionsPlugin.CHANNEL, "status").toString());

        assertEquals("success: true", dart.call(PermissionsPlugin.CHANNEL, "openAppSettings").toString());
        Intent settings = activity.getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:com.prirono.app", settings.getDataString());
    }

    @Test
    public void aRefusalIsPermanentOnlyWithoutRationale() {
        dart.call(PermissionsPlugin.CHANNEL, "request");
        int code = activity.getLastRequestedPermission().requestCode;
        // Another request code is left to other listeners.
        dart.permissionResult(code + 1, Manifest.permission.POST_NOTIFICATIONS, PackageManager.PERMISSION_DENIED);
        // The mismatched code was ignored, so nothing was written to the plugin's preferences.
        assertTrue(app.getSharedPreferences("prirono_permissions", 0).getAll().isEmpty());

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
        // With rationale the denial is an ordinary one: the asked flag is stored and status stays
        // denied.
        dart.permissionResult(code, Manifest.permission.POST_NOTIFICATIONS, PackageManager.PERMISSION_DENIED);
        assertTrue(app.getSharedPreferences("prirono_permissions", 0).getBoolean("notifications_asked", false));
        assertEquals("success: denied", dart.call(PermissionsPlugin.CHANNEL, "status").toString());

        // The earlier prompt was answered, so this request opens a new one and waits.
        Dart.Answer again = dart.call(PermissionsPlugin.CHANNEL, "request");
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, false);
        // The first prompt's code still matches, so the plugin asks with the same code each time;
        // without rationale after an earlier ask, the answer is permanentlyDenied.
        dart.permissionResult(code, Manifest.permission.POST_NOTIFICATIONS, PackageManager.PERMISSION_DENIED);
        assertEquals("success: permanentlyDenied", again.toString());
    }
}
