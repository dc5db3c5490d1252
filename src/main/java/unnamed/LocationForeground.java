package unnamed;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

public final class LocationForeground {
   // API 29 form of startForeground, naming the location type.
   public static void start(Service service, Notification notification) {
      service.startForeground(26021, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
   }
}
