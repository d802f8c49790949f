/*
 * Holds the listening-channel, builder and foreground-start calls that need API 26. prepareChannel
 * stores one low-importance channel in a static field, and newChannel hands that same object back,
 * so newChannel returns null until prepareChannel has run. getChannel lets a caller check whether
 * the channel is already registered.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.prirono.app.ListeningService;

/** API 26 calls of ListeningService and ListeningPlugin, kept apart from the classes that run on API 23. */
public final class Api26Helper {
    /**
     * Shared by prepareChannel and newChannel, and replaced on every prepareChannel call.
     */
    private static NotificationChannel prepared;

    private Api26Helper() { }

    /** The listening channel, or null when it doesn't exist yet. */
    public static NotificationChannel getChannel(NotificationManager manager) {
        return manager.getNotificationChannel(ListeningService.CHANNEL_ID);
    }

    /** Builds the low-importance listening channel that newChannel hands over. */
    public static void prepareChannel() {
        NotificationChannel channel = new NotificationChannel(
                ListeningService.CHANNEL_ID, "Escucha", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Modo Zazam activo");
        channel.setShowBadge(false);
        prepared = channel;
    }

    public static NotificationChannel newChannel() {
        return prepared;
    }

    public static Notification.Builder newBuilder(Context context) {
        // Builders made here carry the listening channel id, which notifications need on API 26
        // and later.
        return new Notification.Builder(context, ListeningService.CHANNEL_ID);
    }

    public static ComponentName startForegroundService(Context context, Intent intent) {
        return context.startForegroundService(intent);
    }
}
