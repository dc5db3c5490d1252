package unnamed;

import android.app.NotificationChannel;
import android.app.NotificationManager;

public final class k0 {
   // The driving location channel, or null before it is created.
   public static NotificationChannel e(NotificationManager manager) {
      return manager.getNotificationChannel("transport-driving-location");
   }
}
