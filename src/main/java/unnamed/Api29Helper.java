/*
 * Starts the given service in the foreground through the three-argument startForeground of API 29,
 * passing the media playback type that ListeningPluginTest checks.
 */
package unnamed;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

import com.prirono.app.ListeningService;

/** API 29 calls of ListeningService. */
public final class Api29Helper {
    private Api29Helper() { }

    /** Foreground under NOTIFICATION_ID, with the type that the manifest declares for the service. */
    public static void startForeground(Service service, Notification notification) {
        service.startForeground(ListeningService.NOTIFICATION_ID, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
    }
}
