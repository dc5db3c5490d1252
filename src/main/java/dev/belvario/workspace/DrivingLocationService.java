/*
 * Runs a foreground Android service that tracks one driving session's location and ends it on
 * request, on failure, or when the user removes the task. onStartCommand reads the shared static
 * currentOptions and posts an ongoing notification with a stop action. It then registers for fixes
 * on the main looper and schedules a LocationUpload task on the shared single-thread scheduler
 * every five seconds. onLocationChanged keeps the latest valid fix in lastLocation.
 * Companion.stopSession is the common teardown path for a session, and postLocationRpc makes the
 * blocking HTTPS call that reports a session action with an optional location.
 */
package dev.belvario.workspace;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

import unnamed.Closeables;
import unnamed.CollectionBuilders;
import unnamed.Equality;
import unnamed.LocationForeground;
import unnamed.LocationUpload;
import unnamed.NotificationAccess;
import unnamed.NotificationAction;
import unnamed.NotificationBuilder;
import unnamed.NotificationChannels;
import unnamed.NotificationChecks;
import unnamed.PermissionChecks;
import unnamed.SessionCleanup;
import unnamed.TextCharsets;
import unnamed.TextTriple;

public final class DrivingLocationService extends Service implements LocationListener {
   /**
    * Set in onCreate and cleared in onDestroy only while it still points at that service, so
    * destroying an older instance never clears a newer one.
    */
   public static volatile DrivingLocationService instance;
   /**
    * Options of the session being tracked, read from several threads; null means no session is
    * active, which makes onStartCommand stop the service and makes stopSession return at once.
    */
   public static volatile LocationOptions currentOptions;
   public static final Companion Companion = new Companion();
   /**
    * One thread shared by every service instance, so the periodic upload task and the cleanup that
    * stopSession queues run one after another, never at the same time.
    */
   public static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
   /**
    * Written on the main looper, where updates are delivered; volatile makes the newest copy
    * visible to other threads such as the scheduler's.
    */
   public volatile Location lastLocation;
   /**
    * Non-null while tracking runs; onStartCommand uses it to ignore a repeated start, and both
    * teardown paths cancel it without interrupting a run in progress and then reset it to null.
    */
   public ScheduledFuture<?> locationTask;
   public LocationManager manager;
   /**
    * Elapsed-realtime values, unaffected by wall-clock changes, set together in onStartCommand.
    */
   public long startedAtElapsed;
   public long maxSessionEndsElapsed;
   public final Handler mainHandler = new Handler(Looper.getMainLooper());
   public final NativeLocationPolicy.WriteGate writeGate = new NativeLocationPolicy.WriteGate();

   // True when a location permission is granted, notifications are enabled and the channel is not muted.
   public final boolean canTrackLocation() {
      if ((PermissionChecks.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED
            || PermissionChecks.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED)
            && NotificationChecks.areEnabled(new NotificationAccess(this).manager)) {
         // Before the channel is first created it is null, which counts as allowed.
         if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = NotificationChannels.drivingLocation(
                  (NotificationManager) getSystemService("notification"));
            // IMPORTANCE_NONE means the user has blocked the channel, so the foreground
            // notification would not show.
            if (channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
               return false;
            }
         }
         return true;
      }
      return false;
   }

   @Override
   public final IBinder onBind(Intent intent) {
      return null;
   }

   @Override
   public final void onCreate() {
      super.onCreate();
      instance = this;
      manager = (LocationManager) getSystemService("location");
   }

   @Override
   public final void onDestroy() {
      LocationOptions options = currentOptions;
      // Only the registered instance ends the session through stopSession.
      if (instance == this) {
         instance = null;
         if (options != null) {
            Companion.stopSession(this, options.getSession());
         }
      }
      // Repeats the per-service part of stopSession so the task and stored fix are cleared even
      // when this instance was not the registered one or no session was active.
      Future<?> task = this.locationTask;
      if (task != null) {
         task.cancel(false);
      }
      this.locationTask = null;
      lastLocation = null;
      mainHandler.post(new SessionCleanup(3, this));
      super.onDestroy();
   }

   @Override
   public final void onLocationChanged(Location location) {
      // Only fixes that NativeLocationPolicy.isValidFix accepts, given coordinates, accuracy, fix
      // time and current time, replace the stored one; a copy is kept so later changes to the
      // delivered object do not reach it.
      if (NativeLocationPolicy.isValidFix(location.getLatitude(), location.getLongitude(), location.getAccuracy(),
            location.getTime(), System.currentTimeMillis())) {
         lastLocation = new Location(location);
      }
   }

   @Override
   public final void onProviderDisabled(String provider) {
      // Disabling any one provider ends the whole session, even when another requested provider is
      // still enabled.
      LocationOptions options = currentOptions;
      if (options != null) {
         Companion.stopSession(this, options.getSession());
      }
   }

   @Override
   public final void onProviderEnabled(String provider) {
   }

   @Override
   public final int onStartCommand(Intent intent, int flags, int startId) {
      LocationOptions options = currentOptions;
      // Every path returns START_NOT_STICKY, so the system never restarts the service with a
      // null intent after killing it.
      if (options == null) {
         // currentOptions has to be set before the service is started; without it the service
         // stops itself at once.
         stopSelf();
         return START_NOT_STICKY;
      }
      // A tap on the notification's stop action arrives here with the session ID as an extra;
      // stopSession ignores it unless that ID matches the current session.
      if (Equality.areEqual(intent != null ? intent.getAction() : null, "dev.belvario.workspace.STOP_DRIVING_LOCATION")) {
         Companion.stopSession(this, intent.getStringExtra("session"));
         return START_NOT_STICKY;
      }
      // Already tracking: a second start command must not register listeners or schedule uploads
      // twice.
      if (locationTask != null) {
         return START_NOT_STICKY;
      }
      try {
         NotificationManager notificationManager = (NotificationManager) getSystemService("notification");
         int sdk = Build.VERSION.SDK_INT;
         boolean requested = false;
         if (sdk >= 26) {
            // Low importance: no sound and no vibration. Re-creating an existing channel
            // keeps any importance the user has changed, which is why it is checked again below.
            NotificationChannel channel = new NotificationChannel("transport-driving-location",
                  "Lokacija tokom vo\u017enje / Driving location", NotificationManager.IMPORTANCE_LOW);
            channel.setSound(null, null);
            channel.enableVibration(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(channel);
         }
         if (sdk >= 26) {
            NotificationChannel notificationChannel = notificationManager.getNotificationChannel("transport-driving-location");
            if (notificationChannel != null && notificationChannel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
               // Thrown before startForeground, so the catch below ends the session without
               // posting a notification.
               throw new SecurityException("location_notification_required");
            }
         }
         // The session-specific data URI and request code keep each session's stop PendingIntent
         // separate; otherwise FLAG_UPDATE_CURRENT would rewrite the extras of a matching earlier
         // one. For example, sessions "a" and "b" get URIs ending in /a and /b.
         Intent stopIntent = new Intent(this, DrivingLocationService.class)
               .setAction("dev.belvario.workspace.STOP_DRIVING_LOCATION")
               .setData(Uri.parse("prevozi-transport://location-stop/" + options.getSession()))
               .putExtra("session", options.getSession());
         PendingIntent stopPending = PendingIntent.getService(this, options.getSession().hashCode(), stopIntent,
               PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
         // Tapping the notification body opens MainActivity.
         PendingIntent openPending = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
               PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
         TextTriple text = NativeLocationPolicy.notificationStrings(options.getLanguage());
         NotificationBuilder builder = new NotificationBuilder(this, "transport-driving-location");
         builder.notification.icon = android.R.drawable.ic_menu_mylocation;
         builder.contentTitle = NotificationBuilder.styled(text.title);
         builder.contentText = NotificationBuilder.styled(text.text);
         builder.setFlag(Notification.FLAG_ONGOING_EVENT, true);
         builder.onlyAlertOnce = true;
         builder.visibility = Notification.VISIBILITY_PRIVATE;
         builder.contentIntent = openPending;
         builder.actions.add(new NotificationAction(0, text.stopLabel, stopPending));
         Notification notification = builder.build();
         // From API 29 the foreground start goes through LocationForeground; older versions call
         // startForeground directly.
         if (sdk >= 29) {
            LocationForeground.start(this, notification);
         } else {
            startForeground(26021, notification);
         }
         // Checked after the service is in the foreground, so a missing permission or muted
         // notifications end in stopSession through the catch below. In the end time computed
         // next, an expiry two hours ahead adds 7,200,000 ms, six hours ahead is capped at
         // 14,400,000 ms, and an expiry already past gives a negative span that puts
         // maxSessionEndsElapsed before startedAtElapsed.
         if (!canTrackLocation()) {
            throw new SecurityException("location_permission_required");
         }
         // Tracking ends at the session expiry, but never later than four hours from now.
         maxSessionEndsElapsed = (startedAtElapsed = SystemClock.elapsedRealtime())
               + Math.min(options.getExpiresAt() - System.currentTimeMillis(), 14400000L);
         // With fine permission both "gps" and "network" are tried, otherwise only "network". Each
         // enabled one is registered with a 5000 ms minimum time and no minimum distance. With
         // coarse permission only and network disabled, nothing is requested and the check below
         // fails.
         for (Iterator<String> iterator = (PermissionChecks.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION")
               == PackageManager.PERMISSION_GRANTED
               ? CollectionBuilders.listOf(new String[]{"gps", "network"}) : CollectionBuilders.listOf("network")).iterator(); iterator.hasNext();) {
            String provider = iterator.next();
            if (manager.isProviderEnabled(provider)) {
               manager.requestLocationUpdates(provider, 5000L, 0.0F, this, Looper.getMainLooper());
               requested = true;
            }
         }
         if (!requested) {
            throw new IllegalStateException("location_provider_unavailable");
         }
         // Starts at once and then runs again 5 s after each run finishes, so slow runs never
         // overlap.
         locationTask = scheduler.scheduleWithFixedDelay(new LocationUpload(6, this, options), 0L, 5L, TimeUnit.SECONDS);
         return START_NOT_STICKY;
      } catch (Exception error) {
         Companion.stopSession(this, options.getSession());
         return START_NOT_STICKY;
      }
   }

   @Override
   public final void onStatusChanged(String provider, int status, Bundle extras) {
   }

   @Override
   public final void onTaskRemoved(Intent rootIntent) {
      // Removing the app's task ends the active session.
      LocationOptions options = currentOptions;
      if (options != null) {
         Companion.stopSession(this, options.getSession());
      }
      super.onTaskRemoved(rootIntent);
   }

   public static final class Companion {

      /**
       * Synchronized on the single Companion, so concurrent stops run one at a time. It acts only
       * when sessionId equals the current session; a null or different ID, such as one from an
       * older notification, leaves tracking running. The service is stopped after its task is
       * cancelled and lastLocation is cleared. SessionCleanup for the old options is then queued
       * on the scheduler, behind any upload run still in progress.
       */
      public final synchronized void stopSession(Context context, String sessionId) {
         LocationOptions current = DrivingLocationService.currentOptions;
         if (current == null) {
            return;
         }
         String session = current.getSession();
         if (sessionId != null && session.equals(sessionId)) {
            DrivingLocationService.currentOptions = null;
            DrivingLocationService service = DrivingLocationService.instance;
            if (service != null) {
               Future<?> task = service.locationTask;
               if (task != null) {
                  task.cancel(false);
               }
               service.locationTask = null;
               service.lastLocation = null;
               service.mainHandler.post(new SessionCleanup(3, service));
            }
            context.stopService(new Intent(context, DrivingLocationService.class));
            DrivingLocationService.scheduler.execute(new SessionCleanup(4, current));
            return;
         }
      }

      /**
       * Blocks on network I/O, so it belongs off the main thread. It sends one JSON POST with
       * p_job, p_action and p_session, and adds p_lat, p_lon and p_accuracy when location is
       * non-null. It succeeds only on a 2xx status with a JSON body whose ok or throttled field is
       * true; any other outcome or I/O error escapes as an unchecked throw.
       */
      public static void postLocationRpc(LocationOptions options, String action, Location location) {
         try {
            HttpsURLConnection connection = (HttpsURLConnection) new URL(
                  "https://location-api.example/rest/v1/rpc/pv_job_location").openConnection();

            try {
               connection.setRequestMethod("POST");
               // Redirects are not followed, so a 3xx response fails the status check below.
               connection.setInstanceFollowRedirects(false);
               connection.setConnectTimeout(10000);
               connection.setReadTimeout(10000);
               connection.setDoOutput(true);
               connection.setRequestProperty("Content-Type", "application/json");
               connection.setRequestProperty("apikey", options.getPublishableKey());
               connection.setRequestProperty("Authorization", "Bearer " + options.getAccessToken());
               JSONObject request = (new JSONObject()).put("p_job", options.getJob()).put("p_action", action)
                     .put("p_session", options.getSession());
               if (location != null) {
                  request.put("p_lat", location.getLatitude()).put("p_lon", location.getLongitude())
                        .put("p_accuracy", location.getAccuracy());
               }

               OutputStream outputStream = connection.getOutputStream();
               try {
                  byte[] bytes = request.toString().getBytes(TextCharsets.DEFAULT);
                  outputStream.write(bytes);
               } catch (Throwable e) {
                  Closeables.closeFinally(outputStream, e);
                  throw e;
               }
               outputStream.close();

               int responseCode = connection.getResponseCode();
               // A 204 passes this check, but its empty body then fails to parse as JSON.
               if (200 > responseCode || responseCode >= 300) {
                  throw new IllegalStateException("location_rpc_failed");
               }

               InputStream inputStream = connection.getInputStream();
               byte[] response;
               try {
                  // Reads at most 4097 bytes so an oversized response can be detected.
                  ByteArrayOutputStream output = new ByteArrayOutputStream();
                  byte[] buffer = new byte[1024];
                  // A 5000-byte body is read as four 1024-byte chunks up to 4096, then one more
                  // byte (min(1024, 1)), giving 4097 and ending the loop, so the length check
                  // rejects it; a 4096-byte body stops at end of stream and passes.
                  while (output.size() <= 4096) {
                     int read = inputStream.read(buffer, 0, Math.min(1024, 4097 - output.size()));
                     if (read < 0) {
                        break;
                     }
                     output.write(buffer, 0, read);
                  }
                  response = output.toByteArray();
               } catch (Throwable e) {
                  Closeables.closeFinally(inputStream, e);
                  throw e;
               }
               Closeables.closeFinally(inputStream, null);

               if (response.length > 4096) {
                  throw new IllegalStateException("location_rpc_invalid");
               }

               JSONObject result = new JSONObject(new String(response, TextCharsets.DEFAULT));
               // Missing fields count as false, so a body such as {} is rejected.
               if (!result.optBoolean("ok") && !result.optBoolean("throttled")) {
                  throw new IllegalStateException("location_rpc_rejected");
               }
            } finally {
               connection.disconnect();
            }
         } catch (Throwable thrown) {
            // Checked exceptions such as IOException pass to callers unwrapped, keeping their
            // original type.
            throw sneakyThrow(thrown);
         }
      }

      // Rethrows checked exceptions without declaring them.
      private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
