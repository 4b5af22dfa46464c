/*
 * Single shared instance that rebuilds a guest notification on the host context, creating a
 * low-importance host channel first, so the result can be posted by the host.
 */
package manager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import config.AppConfig;

/** Turns a guest foreground service's notification into one the host can post, on the host's channel. */
public class ForegroundNotifier {
    public static final String CHANNEL = "gaia_guest_services";
    private static final ForegroundNotifier INSTANCE = new ForegroundNotifier();

    public static ForegroundNotifier get() {
        return INSTANCE;
    }

    public Notification prepareNotification(int id, Notification notification, String guestPackage) {
        // A null notification returns null before any system service is touched.
        if (notification == null) return null;
        Context host = AppConfig.getHostContext();
        NotificationManager nm = host.getSystemService(NotificationManager.class);
        // The channel is created lazily on first use; later calls find it and skip creation.
        if (nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Hidden apps", NotificationManager.IMPORTANCE_LOW));
        }
        // The recovered builder keeps the guest content while channel and small icon are replaced;
        // the icon falls back to the system default when the host application icon is 0.
        Notification n = Notification.Builder.recoverBuilder(host, notification)
                .setChannelId(CHANNEL)
                .setSmallIcon(host.getApplicationInfo().icon != 0 ? host.getApplicationInfo().icon : android.R.drawable.sym_def_app_icon)
                .build();
        // Sub text carries the guest package name, marking which guest the posted notification
        // belongs to.
        n.extras.putString(Notification.EXTRA_SUB_TEXT, guestPackage);
        return n;
    }
}
