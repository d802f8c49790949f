/*
 * Robolectric tests that drive ApkInstallerPlugin through Dart across the permission grant, the
 * path checks, session commits and the fallback taken when sessions fail. SystemSession stands in
 * for the installer session, so writes can be made to fail and commits are held instead of
 * reported. An install answers from its own thread. A test therefore either polls with await until
 * the answer text changes, or uses commitAndAnswer, which waits for the commit and sends the
 * status the system would send. Static state in the plugin and in the shadow is cleared before
 * every test.
 */
package com.prirono.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ApkInstallerPluginTest.SystemSession.class)
public class ApkInstallerPluginTest {
    private static final String CHANNEL = ApkInstallerPlugin.CHANNEL;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Lies in the cache's apk_updates folder and ends in .apk, the only kind of path the install
     * tests accept; setUp recreates it before each test.
     */
    private final File apk = new File(app.getCacheDir(), "apk_updates/u.apk");
    private Dart dart;

    /**
     * The system's session: its writes fail with failure when one is set, and a commit is reported
     * later, through its status receiver, with the status extras that the system adds.
     */
    @Implements(PackageInstaller.Session.class)
    public static class SystemSession extends ShadowPackageInstaller.ShadowSession {
        /**
         * Null lets writes go through; otherwise openWrite throws it, so it must be an IOException
         * or a RuntimeException.
         */
        static Exception failure;
        /**
         * Written on the install thread and polled from the test thread, hence volatile; null
         * means no commit since the last status was sent.
         */
        static volatile IntentSender committed;

        @Implementation
        @Override
        protected OutputStream openWrite(String name, long offsetBytes, long lengthBytes) throws IOException {
            if (failure instanceof IOException) throw (IOException) failure;
            if (failure != null) throw (RuntimeException) failure;
            return super.openWrite(name, offsetBytes, lengthBytes);
        }

        @Implementation
        @Override
        protected void commit(IntentSender statusReceiver) {
            // Only keeps the receiver and reports nothing, so the plugin's answer stays pending
            // until a test sends a status through it.
            committed = statusReceiver;
        }
    }

    @Before
    public void setUp() throws IOException {
        // Static fields outlive each test's Dart, and theReceiverMapsEachStatus ends with an
        // install still unanswered, so the plugin's pending field and the shadow's settings are
        // reset here.
        ReflectionHelpers.setStaticField(ApkInstallerPlugin.class, "pending", null);
        SystemSession.failure = null;
        SystemSession.committed = null;
        apk.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(new byte[] {'P', 'K', 3, 4});
        }
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        dart = new Dart();
    }

    /** Runs the main looper until the install thread's answer arrives. */
    private static String await(Dart.Answer answer) throws InterruptedException {
        // At most 500 rounds of 10 ms, about five seconds. Each round runs the main looper because
        // the answer is posted there, and a timeout shows up as "no answer yet" in the assertion.
        for (int i = 0; i < 500 && answer.toString().equals("no answer yet"); i++) {
            Thread.sleep(10);
            Dart.idle();
        }
        return answer.toString();
    }

    /** Waits for the install thread's commit, then reports status as the system does. */
    private String commitAndAnswer(Dart.Answer answer, Intent status) throws Exception {
        // The commit happens on the install thread, so this polls for up to about five seconds for
        // the captured receiver.
        for (int i = 0; i < 500 && SystemSession.committed == null; i++) Thread.sleep(10);
        // As the system does, the status goes in as the fill-in intent, whose extras the sender
        // merges into what the plugin's receiver gets.
        SystemSession.committed.sendIntent(app, 0, status, null, null);
        SystemSession.committed = null;
        Dart.idle();
        return answer.toString();
    }

    private String installAnswered(Intent status) throws Exception {
        return commitAndAnswer(dart.call(CHANNEL, "install", "path", apk.getPath()), status);
    }

    private static Intent status(int status, String message) {
        return new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message);
    }

    @Test
    public void installPermissionFollowsTheGrantAndOpensItsScreen() {
        assertEquals("success: true", dart.call(CHANNEL, "canRequestInstalls").toString());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        assertEquals("success: false", dart.call(CHANNEL, "canRequestInstalls").toString());

        assertEquals("success: null", dart.call(CHANNEL, "openInstallPermissionSettings").toString());
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.prirono.app", settings.getDataString());
    }

    @Test
    public void installCommitsASessionAndAnswersWithItsStatus() throws Exception {
        Dart.Answer answer = dart.call(CHANNEL, "install", "path", apk.getPath());
        assertEquals("no answer yet", answer.toString());
        assertEquals("success: success", commitAndAnswer(answer, status(PackageInstaller.STATUS_SUCCESS, null)));
        // A status intent with no extras at all is answered as failed, with nothing after the
        // colon.
        assertEquals("success: failed:", installAnswered(new Intent()));
    }

    @Test
    public void theReceiverMapsEachStatus() throws Exception {
        assertEquals("success: cancelled", installAnswered(status(PackageInstaller.STATUS_FAILURE_ABORTED, null)));
        assertEquals("success: storageFull", installAnswered(status(PackageInstaller.STATUS_FAILURE_STORAGE, "full")));
        // CONFLICT counts as a signature conflict whatever the message. INCOMPATIBLE counts only
        // when its message is INSTALL_FAILED_UPDATE_INCOMPATIBLE; otherwise it becomes failed with
        // the message, as with older sdk.
        assertEquals("success: signatureConflict", installAnswered(status(PackageInstaller.STATUS_FAILURE_CONFLICT, "x")));
        assertEquals("success: signatureConflict", installAnswered(status(PackageInstaller.STATUS_FAILURE_INCOMPATIBLE, "INSTALL_FAILED_UPDATE_INCOMPATIBLE")));
        assertEquals("success: failed:older sdk", installAnswered(status(PackageInstaller.STATUS_FAILURE_INCOMPATIBLE, "older sdk")));
        // INVALID whose message mentions a signature also counts as a conflict, while BLOCKED
        // falls through to failed with its message.
        assertEquals("success: signatureConflict", installAnswered(status(PackageInstaller.STATUS_FAILURE_INVALID, "bad Signature")));
        assertEquals("success: failed:blocked", installAnswered(status(PackageInstaller.STATUS_FAILURE_BLOCKED, "blocked")));

        // Pending user action without EXTRA_INTENT leaves nothing to show, so the install fails
        // with that reason.
        assertEquals("success: failed:no confirmation intent", installAnswered(status(PackageInstaller.STATUS_PENDING_USER_ACTION, null)));
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // With a confirmation intent the plugin starts that screen and leaves the answer pending.
        assertEquals("no answer yet", installAnswered(status(PackageInstaller.STATUS_PENDING_USER_ACTION, null).putExtra(Intent.EXTRA_INTENT, confirm)));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", started.getAction());
        // The new-task flag lets the screen start from a context that is not an activity.
        assertNotEquals(0, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void installChecksItsPathGrantAndTurn() throws Exception {
        // Three paths are refused with the same answer: a file directly in the cache, a path that
        // climbs out of apk_updates with .., and a file in apk_updates that does not end in .apk.
        File outside = new File(app.getCacheDir(), "u.apk");
        outside.createNewFile();
        assertEquals("success: failed:path outside apk_updates", dart.call(CHANNEL, "install", "path", outside.getPath()).toString());
        assertEquals("success: failed:path outside apk_updates",
                dart.call(CHANNEL, "install", "path", apk.getParent() + "/../u.apk").toString());
        File text = new File(apk.getParentFile(), "u.txt");
        text.createNewFile();
        assertEquals("success: failed:path outside apk_updates", dart.call(CHANNEL, "install", "path", text.getPath()).toString());
        assertEquals("error apk_installer: no path", dart.call(CHANNEL, "install").toString());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        assertEquals("success: permissionNeeded", dart.call(CHANNEL, "install", "path", apk.getPath()).toString());

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        Dart.Answer first = dart.call(CHANNEL, "install", "path", apk.getPath());
        // While the first install waits for its status, a second is refused at once; the first
        // still completes normally afterwards.
        assertEquals("success: failed:install already running", dart.call(CHANNEL, "install", "path", apk.getPath()).toString());
        assertEquals("success: success", commitAndAnswer(first, status(PackageInstaller.STATUS_SUCCESS, null)));
    }

    @Test
    public void aFailingSessionGivesStorageFullFailedOrTheViewFallback() throws Exception {
        // A write error whose message mentions ENOSPC maps to storageFull; any other IOException
        // becomes failed with its message.
        SystemSession.failure = new IOException("write: ENOSPC");
        assertEquals("success: storageFull", await(dart.call(CHANNEL, "install", "path", apk.getPath())));
        SystemSession.failure = new IOException("broken pipe");
        assertEquals("success: failed:broken pipe", await(dart.call(CHANNEL, "install", "path", apk.getPath())));

        // A SecurityException from the session switches to the ACTION_VIEW fallback, which answers
        // success once the viewer is started.
        SystemSession.failure = new SecurityException("no sessions");
        assertEquals("success: success", await(dart.call(CHANNEL, "install", "path", apk.getPath())));
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The fallback passes the apk as a content URI under the apk_updates authority, with a
        // read grant, rather than as a file path.
        assertEquals("content://com.prirono.app.apk_updates/apk_updates/u.apk", view.getDataString());
        assertEquals("application/vnd.android.package-archive", view.getType());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        assertEquals(0, app.getPackageManager().getPackageInstaller().getMySessions().size());
    }
}
