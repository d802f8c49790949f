/*
 * Turns the install-session status broadcast into one outcome string passed to
 * ApkInstallerPlugin.Companion.deliver. When the system needs the user to confirm, it instead
 * launches the confirmation activity carried in the intent and reports nothing yet. Fixed statuses
 * map to tokens such as "success", "cancelled" or "storageFull", and other failures carry the
 * status message after "failed:".
 */
package com.prirono.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;

import kotlin.text.StringsKt;

import unnamed.Api33Helper;

/** Resuelve el resultado de un PackageInstaller.Session: lanza el dialog de confirmación del SO o notifica éxito/fallo. */
public final class InstallStatusReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing status extra reads as STATUS_FAILURE, which no case names, so it ends in the
        // default branch.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        String msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        // Null becomes empty so the text checks below work and "failed:null" is never reported.
        if (msg == null) msg = "";
        switch (status) {
            case PackageInstaller.STATUS_SUCCESS:
                ApkInstallerPlugin.Companion.deliver("success");
                break;
            case PackageInstaller.STATUS_PENDING_USER_ACTION:
                Intent conf = Build.VERSION.SDK_INT >= 33
                        ? Api33Helper.getExtraIntent(intent)
                        : (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT);
                if (conf != null) {
                    // Starting an activity from a receiver's non-activity context needs a new
                    // task.
                    conf.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(conf);
                } else {
                    ApkInstallerPlugin.Companion.deliver("failed:no confirmation intent");
                }
                break;
            case PackageInstaller.STATUS_FAILURE_ABORTED:
                ApkInstallerPlugin.Companion.deliver("cancelled");
                break;
            case PackageInstaller.STATUS_FAILURE_STORAGE:
                ApkInstallerPlugin.Companion.deliver("storageFull");
                break;
            case PackageInstaller.STATUS_FAILURE_CONFLICT:
            case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
                String m = msg;
                // STATUS_FAILURE_CONFLICT always maps to "signatureConflict", but INCOMPATIBLE
                // does so only when the message holds "signature" or "INCOMPATIBLE" in any case;
                // for example, message "requires newer sdk" gives "failed:requires newer sdk".
                boolean sig = StringsKt.contains(m, "signature", true) || StringsKt.contains(m, "INCOMPATIBLE", true);
                ApkInstallerPlugin.Companion.deliver(sig || status == PackageInstaller.STATUS_FAILURE_CONFLICT
                        ? "signatureConflict" : "failed:" + m);
                break;
            default:
                ApkInstallerPlugin.Companion.deliver(StringsKt.contains(msg, "signature", true)
                        ? "signatureConflict" : "failed:" + msg);
        }
    }
}
