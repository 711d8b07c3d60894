// Stand-in for the support library's notification builder under its shrunk name "an":
// the same builder as NotificationCompat.Builder.
package android.support.v4.app;

import android.content.Context;

public class an extends NotificationCompat.Builder {
    public an(Context context) {
        super(context);
    }
}
