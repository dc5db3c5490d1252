package unnamed;

import android.location.Location;
import android.os.SystemClock;

import dev.belvario.workspace.DrivingLocationService;
import dev.belvario.workspace.LocationOptions;
import dev.belvario.workspace.NativeLocationPolicy;

/**
 * 6: the driving location upload run, every 5 s on the service's scheduler. It ends the session
 * once its time is up; otherwise it sends the last fix when it is still valid and not yet sent.
 */
public final class LocationUpload implements Runnable {
   private final int kind;
   private final DrivingLocationService service;
   private final LocationOptions options;

   public LocationUpload(int kind, DrivingLocationService service, LocationOptions options) {
      this.kind = kind;
      this.service = service;
      this.options = options;
   }

   @Override
   public void run() {
      if (kind != 6) {
         throw new IllegalArgumentException("LocationUpload " + kind);
      }
      // Failures are caught, so the schedule goes on and the next run retries.
      try {
         if (SystemClock.elapsedRealtime() >= service.maxSessionEndsElapsed) {
            DrivingLocationService.Companion.stopSession(service, options.getSession());
            return;
         }
         Location location = service.lastLocation;
         if (location == null || !NativeLocationPolicy.isValidFix(location.getLatitude(), location.getLongitude(),
               location.getAccuracy(), location.getTime(), System.currentTimeMillis())
               || Equality.areEqual(service.writeGate.lastWrite, location.getTime())) {
            return;
         }
         DrivingLocationService.Companion.postLocationRpc(options, "update", location);
         service.writeGate.lastWrite = location.getTime();
      } catch (Exception error) {
         Diagnostics.report("location_upload_failed");
      }
   }
}
