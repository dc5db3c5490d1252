/*
 * Drives the native location-sharing plugin end to end. A start config is checked, a foreground
 * DrivingLocationService takes GPS and network updates, and LocationUpload runs post the latest
 * fix to a local LocationApiServer. Tests call the plugin through Device, which gives back the
 * plugin's answer as a string, and device.settle is called after any step that finishes later,
 * before its effects are asserted. The static DrivingLocationService.currentOptions is shared
 * between tests, so launch clears it. Each test gets fresh session and owner ids, and each session
 * a test starts is stopped again.
 */
package dev.belvario.workspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import locationapi.LocationApiServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.LocationUpload;

@RunWith(RobolectricTestRunner.class)
public class LocationSharingTest {
   /**
    * The answer when no session runs: inactive, with empty session and owner. Both status and a
    * successful stop return it.
    */
   private static final String INACTIVE = "{\"active\":false,\"session\":\"\",\"owner\":\"\"}";
   private final Device device = new Device();
   private final String session = UUID.randomUUID().toString();
   private final String owner = UUID.randomUUID().toString();
   private MainActivity activity;
   private NativeLocationPlugin plugin;

   @Before
   public void launch() {
      DrivingLocationService.currentOptions = null;
      // windowFocusChanged(true) gives the activity window focus, because a start from an
      // unfocused activity is rejected with location_foreground_required.
      activity = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
      plugin = new NativeLocationPlugin(activity);
      // Both providers are enabled so the service can request updates from each; turning gps off
      // later is one way a session ends.
      shadowOf(locations()).setProviderEnabled("gps", true);
      shadowOf(locations()).setProviderEnabled("network", true);
   }

   /** A start config that passes every check, with one field replaced where asked. */
   static Map<String, Object> config(String session, String owner, Object... replaced) {
      // The session ends one hour (3_600_000 ms) from now, and the token's exp in seconds is 60 s
      // past that. For example, expiresAt = 10_000_000 ms gives exp = 10_000 + 60 = 10_060.
      long expiresAt = System.currentTimeMillis() + 3_600_000L;
      String payload = "{\"sub\":\"" + owner + "\",\"iss\":\"https://supabase-project.example/auth/v1\",\"exp\":"
            + (expiresAt / 1000 + 60) + "}";
      Map<String, Object> config = new LinkedHashMap<>();
      config.put("job", UUID.randomUUID().toString());
      config.put("session", session);
      config.put("owner", owner);
      config.put("language", "en");
      config.put("expiresAt", expiresAt);
      config.put("publishableKey", "sb_publishable_0123456789");
      // Only the middle, payload segment is built here, base64url-encoded without padding; the
      // first and last segments are fixed.
      config.put("accessToken", "eyJhbGciOiJIUzI1NiJ9."
            + Base64.getUrlEncoder().withoutPadding().encodeToString(payload.getBytes(StandardCharsets.UTF_8))
            + ".c2lnbmF0dXJlLXNpZ25hdHVyZQ");
      // Overrides come as name-value pairs, so replaced must have an even length. A replaced name
      // keeps its place in the LinkedHashMap but takes the new value.
      for (int index = 0; index < replaced.length; index += 2) {
         config.put((String) replaced[index], replaced[index + 1]);
      }
      return config;
   }

   private String dispatch(String action, Map<String, Object> config) throws Exception {
      return device.dispatch(plugin::dispatch, action, config);
   }

   private void grant(String... permissions) {
      shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
   }

   private LocationManager locations() {
      return (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
   }

   /**
    * Polls every 100 ms until the condition holds and fails with the given message once 15 s have
    * passed. The condition is read first, so one that is already true returns without sleeping.
    */
   private static void await(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
      for (long end = System.currentTimeMillis() + 15_000; !condition.getAsBoolean(); Thread.sleep(100)) {
         assertTrue(what, System.currentTimeMillis() < end);
      }
   }

   /**
    * Grants the given permissions, requires the start to be accepted with an answer naming this
    * session and owner, and returns the running service for the test to drive directly.
    */
   private DrivingLocationService startSession(String... permissions) throws Exception {
      grant(permissions);
      assertEquals("{\"active\":true,\"session\":\"" + session + "\",\"owner\":\"" + owner + "\"}",
            dispatch("start", config(session, owner)));
      return device.service(DrivingLocationService.class);
   }

   @Test
   public void aFixIsUploadedOnceWhileDrivingAndStopEndsTheSession() throws Exception {
      // A local server started from the JVM's configured trust store receives the uploads; the
      // finally block stops it even when an assertion fails.
      LocationApiServer server = LocationApiServer.start(System.getProperty("javax.net.ssl.trustStore"), "changeit");
      try {
         assertEquals(INACTIVE, dispatch("status", null));
         DrivingLocationService service = startSession(Manifest.permission.ACCESS_FINE_LOCATION,
               Manifest.permission.POST_NOTIFICATIONS);

         // The service must run in the foreground behind this notification, which carries a single
         // Stop action.
         Notification notification = shadowOf(service).getLastForegroundNotification();
         assertEquals("transport-driving-location", notification.getChannelId());
         assertEquals("Transport · Location", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
         assertEquals("Sharing while driving", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
         assertEquals(1, notification.actions.length);
         assertEquals("Stop", notification.actions[0].title.toString());
         // With fine location granted, the service requests updates from both providers.
         assertFalse(shadowOf(locations()).getLocationRequests("gps").isEmpty());
         assertFalse(shadowOf(locations()).getLocationRequests("network").isEmpty());

         Location fix = new Location("gps");
         fix.setLatitude(44.8125);
         fix.setLongitude(20.4612);
         fix.setAccuracy(12f);
         fix.setTime(System.currentTimeMillis());
         shadowOf(locations()).simulateLocation(fix);
         // settle lets the simulated fix reach the service before the await starts polling the
         // server.
         device.settle();
         await("the fix is uploaded", () -> server.sessions.containsKey(session)
               && server.sessions.get(session).updates == 1);
         // lastFix holds latitude, longitude and accuracy in that order. The delta is zero because
         // the values must arrive unchanged.
         assertEquals(44.8125, server.sessions.get(session).lastFix[0], 0);
         assertEquals(20.4612, server.sessions.get(session).lastFix[1], 0);
         assertEquals(12.0, server.sessions.get(session).lastFix[2], 0);
         // The next run finds the same fix and sends nothing.
         Thread.sleep(5_500);
         assertEquals(1, server.sessions.get(session).updates);

         // Stopping this session answers inactive at once. The server's stopped flag is polled
         // afterwards because that report reaches the server later.
         assertEquals(INACTIVE, dispatch("stop", Map.of("session", session)));
         assertNull(device.service(DrivingLocationService.class));
         assertTrue(shadowOf(service).isForegroundStopped());
         // Stopping also removes the service's gps request.
         assertTrue(shadowOf(locations()).getLocationRequests("gps").isEmpty());
         await("the stop is sent", () -> server.sessions.get(session).stopped);
      } finally {
         server.stop();
      }
   }

   @Test
   public void aFailedUploadLeavesTheFixForTheNextRun() throws Exception {
      DrivingLocationService service = startSession(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS);
      Location fix = new Location("gps");
      fix.setTime(System.currentTimeMillis());
      // The fix is set on the service directly, bypassing the providers, so the run has exactly
      // one fix to send.
      service.lastLocation = fix;
      // No server answers: the run fails quietly.
      new LocationUpload(6, service, DrivingLocationService.currentOptions).run();
      // lastWrite stays null after the failed run, so the same fix is still due for the next run.
      assertNull(service.writeGate.lastWrite);
      LocationApiServer server = LocationApiServer.start(System.getProperty("javax.net.ssl.trustStore"), "changeit");
      try {
         new LocationUpload(6, service, DrivingLocationService.currentOptions).run();
         assertEquals(1, server.sessions.get(session).updates);
         // After the success, lastWrite holds the fix's own time. This mark is what kept the
         // unchanged fix from being sent twice in the first test.
         assertEquals((Long) fix.getTime(), service.writeGate.lastWrite);
      } finally {
         server.stop();
         // The session is stopped in finally so that no session is left active after the test.
         dispatch("stop", Map.of("session", session));
      }
   }

   @Test
   public void eachConfigRuleRejectsTheStart() throws Exception {
      grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
      long now = System.currentTimeMillis();
      String otherOwner = UUID.randomUUID().toString();
      // Each row breaks one field of an otherwise valid config: an unsupported language; job,
      // session and owner values not in random-UUID form; an expiry only 10 s away and one
      // 14_460_000 ms (4 h 1 min) away; a key with the wrong prefix, one too short and one of 15 +
      // 498 = 513 characters; and tokens whose shape is malformed.
      Object[][] broken = {
         {"language", "fr"}, {"job", "job-1"}, {"session", "session-1"}, {"owner", "owner-1"},
         {"expiresAt", now + 10_000}, {"expiresAt", now + 14_460_000L},
         {"publishableKey", "pk_publishable_0123456789"}, {"publishableKey", "sb_publishable_01"},
         {"publishableKey", "sb_publishable_" + "0".repeat(498)},
         {"accessToken", "a.b.c"}, {"accessToken", "eyJhbGciOiJIUzI1NiJ9.e30.c2lnbmF0dXJl c2lnbmF0dXJl"},
         {"accessToken", "eyJhbGciOiJIUzI1NiJ9e30.c2lnbmF0dXJlLXNpZ25hdHVyZQ"},
         {"accessToken", "eyJhbGciOiJIUzI1NiJ9.bm90IGpzb24.c2lnbmF0dXJlLXNpZ25hdHVyZQ"},
      };
      for (Object[] field : broken) {
         // The message names the field and its value, so a failure shows which row was accepted.
         assertEquals(field[0] + "=" + field[1], "reject location_config_invalid",
               dispatch("start", config(session, owner, field)));
      }
      // The token must name the owner, the project's issuer and outlive the session by 5 s.
      String[] payloads = {
         "{\"sub\":\"" + otherOwner + "\",\"iss\":\"https://supabase-project.example/auth/v1\",\"exp\":9999999999}",
         "{\"sub\":\"" + owner + "\",\"iss\":\"https://other.example/auth/v1\",\"exp\":9999999999}",
         "{\"sub\":\"" + owner + "\",\"iss\":\"https://supabase-project.example/auth/v1\",\"exp\":" + (now / 1000 + 3_603) + "}",
      };
      for (String payload : payloads) {
         String token = "eyJhbGciOiJIUzI1NiJ9." + Base64.getUrlEncoder().withoutPadding()
               .encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".c2lnbmF0dXJlLXNpZ25hdHVyZQ";
         assertEquals(payload, "reject location_config_invalid",
               dispatch("start", config(session, owner, "accessToken", token)));
      }
      // A rejected start leaves no options behind: currentOptions is still null after every
      // rejection.
      assertNull(DrivingLocationService.currentOptions);
   }

   @Test
   public void fixesOutsideTheBoundsAreRefused() {
      // now is an arbitrary millisecond clock value, and fix times are judged relative to it.
      long now = 1_000_000L;
      // The bounds are inclusive: latitude ±90, longitude ±180, accuracy 0 to 100_000, and a fix
      // time from 45_000 ms old up to 10_000 ms ahead of now.
      assertTrue(NativeLocationPolicy.isValidFix(90, 180, 100_000, now - 45_000, now));
      assertTrue(NativeLocationPolicy.isValidFix(-90, -180, 0, now + 10_000, now));
      // Each refused case steps just past one bound, or uses NaN or infinity, which fail the range
      // checks.
      assertFalse(NativeLocationPolicy.isValidFix(90.0001, 0, 1, now, now));
      assertFalse(NativeLocationPolicy.isValidFix(0, -180.0001, 1, now, now));
      assertFalse(NativeLocationPolicy.isValidFix(0, 0, -0.1, now, now));
      assertFalse(NativeLocationPolicy.isValidFix(0, 0, 100_000.1, now, now));
      assertFalse(NativeLocationPolicy.isValidFix(Double.NaN, 0, 1, now, now));
      assertFalse(NativeLocationPolicy.isValidFix(0, Double.POSITIVE_INFINITY, 1, now, now));
      assertFalse(NativeLocationPolicy.isValidFix(0, 0, 1, now + 10_001, now));
      assertFalse(NativeLocationPolicy.isValidFix(0, 0, 1, now - 45_001, now));
   }

   @Test
   public void otherLanguagesFallBackToSerbian() {
      // French has no strings of its own and gets the fallback label, while German has its own.
      assertEquals("Zaustavi", NativeLocationPolicy.notificationStrings("fr").stopLabel);
      assertEquals("Stopp", NativeLocationPolicy.notificationStrings("de").stopLabel);
   }

   @Test
   public void everyStopPathEndsTheSessionAndAnotherSessionsStopDoesNot() throws Exception {
      // Permissions are granted once before the loop, so startSession() grants nothing more.
      grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
      for (int path = 0; path < 4; path++) {
         DrivingLocationService service = startSession();
         // A stop naming a different session leaves the running one active, and the answer still
         // names it.
         assertEquals("{\"active\":true,\"session\":\"" + session + "\",\"owner\":\"" + owner + "\"}",
               dispatch("stop", Map.of("session", UUID.randomUUID().toString())));
         switch (path) {
            // Sends the pending intent behind the notification's Stop action.
            case 0 -> shadowOf(service).getLastForegroundNotification().actions[0].actionIntent.send();
            // Losing the gps provider ends the session.
            case 1 -> shadowOf(locations()).setProviderEnabled("gps", false);
            // Removal of the task ends it as well.
            case 2 -> service.onTaskRemoved(null);
            default -> {
               // The session's end: the next upload run stops it.
               shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(2));
               new LocationUpload(6, service, DrivingLocationService.currentOptions).run();
            }
         }
         device.settle();
         assertEquals("path " + path, INACTIVE, dispatch("status", null));
         assertNull(device.service(DrivingLocationService.class));
         // Path 1 turned gps off, so it is turned back on to give the next path the same provider
         // state.
         shadowOf(locations()).setProviderEnabled("gps", true);
      }
   }

   @Test
   public void startsAreRejectedAsTheCodeNamesThem() throws Exception {
      // An unknown action is rejected before any focus, permission or config check.
      assertEquals("reject location_action_invalid", dispatch("bogus", null));
      grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
      // A second activity whose window lacks focus stands for an app that is not in the
      // foreground.
      MainActivity unfocused = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(false).get();
      plugin = new NativeLocationPlugin(unfocused);
      assertEquals("reject location_foreground_required", dispatch("start", config(session, owner)));
      plugin = new NativeLocationPlugin(activity);
      // With fine location denied and coarse not yet granted, no location permission is left.
      shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
      assertEquals("reject location_permission_required", dispatch("start", config(session, owner)));
      // Coarse location alone is enough to pass the permission check.
      grant(Manifest.permission.ACCESS_COARSE_LOCATION);
      NotificationManager notifications = activity.getSystemService(NotificationManager.class);
      // Notifications switched off for the app are rejected even though POST_NOTIFICATIONS is
      // granted.
      shadowOf(notifications).setNotificationsEnabled(false);
      assertEquals("reject location_notification_required", dispatch("start", config(session, owner)));
      shadowOf(notifications).setNotificationsEnabled(true);
      // The notification prompt: denied, then granted.
      shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
      assertEquals("reject location_notification_required", dispatch("start", config(session, owner)));
      // This start is sent without reading its answer. The grant and settle then let it finish, so
      // the accepted answer becomes the first entry in device.answers.
      plugin.dispatch(device.invoke("start", config(session, owner)));
      grant(Manifest.permission.POST_NOTIFICATIONS);
      device.settle();
      assertTrue(device.answers.remove(0).startsWith("{\"active\":true"));
      // Coarse location alone asks the network provider only.
      DrivingLocationService service = device.service(DrivingLocationService.class);
      assertFalse(shadowOf(locations()).getLocationRequests("network").isEmpty());
      assertTrue(shadowOf(locations()).getLocationRequests("gps").isEmpty());
      // Any start while a session is active is rejected, even for another session id; the running
      // session is stopped afterwards.
      assertEquals("reject location_already_active", dispatch("start", config(UUID.randomUUID().toString(), owner)));
      dispatch("stop", Map.of("session", session));
   }
}
