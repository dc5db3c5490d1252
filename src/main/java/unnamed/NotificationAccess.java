package unnamed;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

public final class NotificationAccess {
   // Every post uses this id, so a newer notification replaces the one before it.
   private static final int NOTIFICATION_ID = 41;
   public final NotificationManager manager;

   public NotificationAccess(Context context) {
      this.manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
   }

   public void post(Notification notification) {
      manager.notify(NOTIFICATION_ID, notification);
   }
}
