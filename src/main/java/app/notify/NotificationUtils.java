/*
 * Sets a RemoteViews layout as a notification's expanded content view.
 */
package app.notify;

import android.app.Notification;
import android.widget.RemoteViews;

public abstract class NotificationUtils {
    public static void setBigContentView(Notification notification, RemoteViews view) {
        notification.bigContentView = view;
    }
}
