// Stand-in for the support library's notification builder (shrunk names as the app calls them),
// handing on to the platform's Notification.Builder on a "downloads" channel.
package android.support.v4.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;

public class NotificationCompat {
    public static class Builder {
        private final Notification.Builder builder;

        public Builder(Context context) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel("downloads", "Downloads", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, "downloads");
        }

        /** Title. */
        public Builder a(CharSequence title) { builder.setContentTitle(title); return this; }
        /** Text. */
        public Builder b(CharSequence text) { builder.setContentText(text); return this; }
        /** Ongoing. */
        public Builder a(boolean ongoing) { builder.setOngoing(ongoing); return this; }
        /** Auto-cancel. */
        public Builder b(boolean autoCancel) { builder.setAutoCancel(autoCancel); return this; }
        /** Small icon. */
        public Builder a(int icon) { builder.setSmallIcon(icon); return this; }
        public Builder setProgress(int max, int progress, boolean indeterminate) { builder.setProgress(max, progress, indeterminate); return this; }
        public Builder a(int max, int progress, boolean indeterminate) { return setProgress(max, progress, indeterminate); }
        /** Content intent. */
        public Builder a(PendingIntent intent) { builder.setContentIntent(intent); return this; }
        public Builder setSound(Uri sound) { builder.setSound(sound); return this; }
        public Builder a(Uri sound) { return setSound(sound); }
        /** Builds the notification. */
        public Notification a() { return builder.build(); }
    }
}
