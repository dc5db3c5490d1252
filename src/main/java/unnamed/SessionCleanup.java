package unnamed;

import android.app.Service;

import dev.belvario.workspace.DrivingLocationService;
import dev.belvario.workspace.LocationOptions;

/**
 * The driving location service's clean-up runs: 3 drops the service's location updates and leaves
 * the foreground (posted to the main thread); 4 tells the location API that the captured session
 * stopped.
 */
public final class SessionCleanup implements Runnable {
   private final int kind;
   private final Object target;

   public SessionCleanup(int kind, Object target) {
      this.kind = kind;
      this.target = target;
   }

   @Override
   public void run() {
      switch (kind) {
         case 3: {
            DrivingLocationService service = (DrivingLocationService) target;
            service.manager.removeUpdates(service);
            service.stopForeground(Service.STOP_FOREGROUND_REMOVE);
            break;
         }
         case 4:
            try {
               DrivingLocationService.Companion.postLocationRpc((LocationOptions) target, "stop", null);
            } catch (Exception error) {
               // Best effort: the session has ended here whatever the server answers.
            }
            break;
         default:
            throw new IllegalArgumentException("SessionCleanup " + kind);
      }
   }
}
