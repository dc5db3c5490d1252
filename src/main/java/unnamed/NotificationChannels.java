package unnamed;

import android.app.NotificationChannel;
import android.app.NotificationManager;

public final class NotificationChannels {
   // The driving location channel, or null before it is created.
   public static NotificationChannel drivingLocation(NotificationManager manager) {
      return manager.getNotificationChannel("transport-driving-location");
   }
}
