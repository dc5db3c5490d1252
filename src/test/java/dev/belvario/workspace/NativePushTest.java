/*
 * Tests the native push plugin. enable checks a Firebase config and notification permission,
 * registers the installation and keeps its state in the "belvario_native_push" preferences.
 * disable resets that registration and queues the old installation and owner pair as an unlink
 * that the page must acknowledge. PrevoziMessagingService turns each new incoming event into one
 * generic notification. launch clears the static AppInstance.INSTANCES and
 * NativePushStore.resetTask so that Firebase state and resets do not carry over between tests. It
 * also grants notification permission and installs Play services at the minimum accepted version.
 */
package dev.belvario.workspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import unnamed.AppInstance;
import unnamed.PlayServicesAvailability;

@RunWith(RobolectricTestRunner.class)
public class NativePushTest {
   private final Device device = new Device();
   private final String owner = UUID.randomUUID().toString();
   private Context context;
   private NotificationManager notifications;
   private NativePushPlugin plugin;

   @Before
   public void launch() {
      AppInstance.INSTANCES.clear();
      NativePushStore.resetTask = null;
      context = RuntimeEnvironment.getApplication();
      notifications = context.getSystemService(NotificationManager.class);
      shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
      Device.installPlayServices(PlayServicesAvailability.MIN_VERSION_CODE);
      plugin = new NativePushPlugin(Robolectric.buildActivity(MainActivity.class).setup().get());
   }

   /** A config that passes every check, with one field replaced where asked. */
   private Map<String, Object> config(Object... replaced) {
      Map<String, Object> config = new LinkedHashMap<>();
      config.put("projectId", "your-firebase-project-id");
      config.put("appId", "1:123456789:android:0abc12");
      config.put("apiKey", "AIzaSyA0123456789abcdefghij_-");
      config.put("senderId", "123456789");
      config.put("owner", owner);
      config.put("language", "de");
      // Overrides are name-value pairs, and each one replaces a default of the same name.
      for (int index = 0; index < replaced.length; index += 2) {
         config.put((String) replaced[index], replaced[index + 1]);
      }
      return config;
   }

   private void send(String action, Map<String, Object> config) throws Exception {
      plugin.dispatch(device.invoke(action, config));
   }

   private String dispatch(String action, Map<String, Object> config) throws Exception {
      return device.dispatch(plugin::dispatch, action, config);
   }

   private JSONObject status() throws Exception {
      return new JSONObject(dispatch("status", null));
   }

   private SharedPreferences preferences() {
      return context.getSharedPreferences("belvario_native_push", Context.MODE_PRIVATE);
   }

   /**
    * Simulates a received push by starting the messaging service with Firebase's receive action
    * and the message data as extras. The sender matches the config's senderId, and the route is
    * always notifications. settle lets the service finish before anything is asserted.
    */
   private void deliver(String eventId, String language, String silent) {
      context.startService(new Intent(context, PrevoziMessagingService.class)
            .setAction(FirebaseMessagingService.ACTION_RECEIVE)
            .putExtra("from", "123456789").putExtra("route", "notifications").putExtra("eventId", eventId)
            .putExtra("lang", language).putExtra("silent", silent));
      device.settle();
   }

   @Test
   public void enableRegistersThisInstallation() throws Exception {
      // Enabled once the user allows notifications at the prompt.
      shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
      // The enable waits on the notification prompt, so it is sent without reading its answer; the
      // grant and settle then complete it.
      send("enable", config());
      shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
      device.settle();
      JSONObject enabled = new JSONObject(device.answers.remove(0));
      assertTrue(enabled.getBoolean("enabled"));
      assertTrue(enabled.getBoolean("permitted"));
      assertEquals(owner, enabled.getString("owner"));
      // registration is the Firebase installation id stored in the firebase_installations
      // preferences.
      assertEquals(context.getSharedPreferences("firebase_installations", 0).getString("fid", null),
            enabled.getString("registration"));
      // Enabling creates both channels: one for alerts and one for silent messages.
      assertNotNull(notifications.getNotificationChannel("belvario_alerts"));
      assertNotNull(notifications.getNotificationChannel("belvario_silent"));
      // Afterwards, status reports exactly what enable answered.
      assertEquals(enabled.toString(), status().toString());
   }

   @Test
   public void disableQueuesTheUnlinkUntilItIsAcknowledged() throws Exception {
      String installation = new JSONObject(dispatch("enable", config())).getString("installation");
      JSONObject disabled = new JSONObject(dispatch("disable", null));
      assertFalse(disabled.getBoolean("enabled"));
      assertEquals("", disabled.getString("registration"));
      assertEquals("", disabled.getString("owner"));
      // disable hands out a fresh installation id and clears registration and owner, so the old
      // pair no longer describes this device.
      assertNotEquals(installation, disabled.getString("installation"));
      // The reset ran: the token is gone and nothing is pending.
      assertFalse(preferences().getBoolean("resetPending", true));
      assertNull(context.getSharedPreferences("firebase_messaging", 0).getString("token", null));

      // The old pair stays queued until the page acknowledges its unlink.
      assertEquals("{\"pending\":[{\"installation\":\"" + installation + "\",\"owner\":\"" + owner + "\"}]}",
            dispatch("pendingUnlinks", null));
      assertEquals("{}", dispatch("ackUnlink", Map.of("installation", installation, "owner", owner)));
      assertEquals("{\"pending\":[]}", dispatch("pendingUnlinks", null));
      // An ack must match both fields. A pair that is not queued makes the dispatch throw
      // IllegalArgumentException instead of answering.
      assertThrows(IllegalArgumentException.class,
            () -> send("ackUnlink", Map.of("installation", installation, "owner", "owner-1")));
      String again = new JSONObject(dispatch("enable", config())).getString("installation");

      // A corrupt stored queue is left as it is; the current pair keeps its id and is still listed.
      preferences().edit().putString("pendingUnlinks", "corrupt").commit();
      assertEquals(again, new JSONObject(dispatch("disable", null)).getString("installation"));
      // Disabling does not overwrite the unreadable stored queue, yet the listing still shows the
      // current pair, and acking that pair empties the listing.
      assertEquals("corrupt", preferences().getString("pendingUnlinks", null));
      assertEquals("{\"pending\":[{\"installation\":\"" + again + "\",\"owner\":\"" + owner + "\"}]}",
            dispatch("pendingUnlinks", null));
      assertEquals("{}", dispatch("ackUnlink", Map.of("installation", again, "owner", owner)));
      assertEquals("{\"pending\":[]}", dispatch("pendingUnlinks", null));
   }

   @Test
   public void refreshRegistersAgainOrUnregisters() throws Exception {
      JSONObject before = status();
      // With push never enabled, refresh changes nothing and answers the same status.
      assertEquals(before.toString(), dispatch("refresh", null));
      dispatch("enable", config());
      // Removing the stored registration makes refresh obtain a new one.
      preferences().edit().remove("registration").commit();
      assertFalse(new JSONObject(dispatch("refresh", null)).getString("registration").isEmpty());
      // With notifications switched off, refresh turns push off, so both enabled and permitted
      // become false.
      shadowOf(notifications).setNotificationsEnabled(false);
      JSONObject refreshed = new JSONObject(dispatch("refresh", null));
      assertFalse(refreshed.getBoolean("enabled"));
      assertFalse(refreshed.getBoolean("permitted"));
   }

   @Test
   public void anIncomingMessageShowsOneGenericNotificationOnce() throws Exception {
      dispatch("enable", config());
      String eventId = "pv_notifications:" + UUID.randomUUID();
      // silent "true" selects the silent channel, and language de gives the German text.
      deliver(eventId, "de", "true");
      assertEquals(1, shadowOf(notifications).getAllNotifications().size());
      Notification shown = shadowOf(notifications).getAllNotifications().get(0);
      assertEquals("belvario_silent", shown.getChannelId());
      assertEquals("Prevozi", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
      assertTrue(shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Neue Aktivität"));
      // Tapping opens MainActivity with the action that consumeClick later reports.
      Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
      assertEquals("OPEN_BELVARIO_NOTIFICATIONS", tap.getAction());
      assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());

      // A repeat, another route, a bad id: nothing.
      notifications.cancelAll();
      // A repeated event id shows nothing, and an id with an uppercase UUID is not accepted.
      deliver(eventId, "de", "true");
      deliver("pv_notifications:" + UUID.randomUUID().toString().toUpperCase(), "en", "false");
      assertEquals(0, shadowOf(notifications).getAllNotifications().size());
      // silent "false" selects the alerts channel. French falls back to the Serbian text, as the
      // location strings do.
      deliver("pv_activity_alerts:" + UUID.randomUUID(), "fr", "false");
      shown = shadowOf(notifications).getAllNotifications().get(0);
      assertEquals("belvario_alerts", shown.getChannelId());
      assertTrue(shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Nova aktivnost"));

      // A new token from Firebase replaces the stored registration.
      context.startService(new Intent(context, PrevoziMessagingService.class)
            .setAction(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "token-2"));
      device.settle();
      assertEquals("token-2", status().getString("registration"));
   }

   @Test
   public void theLastFiftyEventIdsAreKept() throws Exception {
      dispatch("enable", config());
      List<String> ids = new ArrayList<>();
      // 51 ids against a memory of 50: the 51st delivery pushes out the oldest, ids.get(0), and
      // keeps ids 1 to 50.
      for (int index = 0; index < 51; index++) {
         ids.add("pv_notifications:" + UUID.randomUUID());
         deliver(ids.get(index), "en", "false");
      }
      notifications.cancelAll();
      deliver(ids.get(50), "en", "false");
      // Ids 50 and 2 are still remembered, so they show nothing.
      deliver(ids.get(2), "en", "false");
      assertEquals(0, shadowOf(notifications).getAllNotifications().size());
      // Id 0 was pushed out of the memory, so it is shown again as a new event.
      deliver(ids.get(0), "en", "false");
      assertEquals(1, shadowOf(notifications).getAllNotifications().size());
   }

   @Test
   public void aNotificationTapIsConsumedOnce() throws Exception {
      Intent tap = new Intent(context, MainActivity.class).setAction("OPEN_BELVARIO_NOTIFICATIONS");
      // A launch carrying the tap action sets a flag that consumeClick reads and clears.
      ActivityController<MainActivity> launched = Robolectric.buildActivity(MainActivity.class, tap).setup();
      assertEquals("{\"clicked\":true}", dispatch("consumeClick", null));
      assertEquals("{\"clicked\":false}", dispatch("consumeClick", null));
      // A tap delivered to the running activity through newIntent sets the flag again.
      launched.newIntent(tap);
      assertEquals("{\"clicked\":true}", dispatch("consumeClick", null));
   }

   @Test
   public void theAppStartRestoresAnEnabledPushOnly() throws Exception {
      dispatch("enable", config());
      // Clearing the instances shows whether onCreate builds a new one.
      AppInstance.INSTANCES.clear();
      // While a reset is pending, app start does not restore Firebase, even though push is
      // enabled.
      preferences().edit().putBoolean("resetPending", true).commit();
      ((PrevoziApplication) context).onCreate();
      assertTrue(AppInstance.INSTANCES.isEmpty());
      preferences().edit().putBoolean("resetPending", false).commit();
      ((PrevoziApplication) context).onCreate();
      // Once the reset is done, onCreate rebuilds the default instance from the stored config, so
      // its applicationId is the enabled appId.
      assertEquals("1:123456789:android:0abc12", AppInstance.getDefault().options.applicationId);
   }

   @Test
   public void eachConfigRuleRejectsTheEnable() throws Exception {
      // Each row breaks one field: another project, an iOS app id, a short apiKey, a sender id
      // that is too short, one that differs from the 123456789 inside appId, an uppercase owner,
      // and an unsupported language.
      Object[][] broken = {
         {"projectId", "other-project"}, {"appId", "1:123456789:ios:0abc12"}, {"apiKey", "AIza0123"},
         {"senderId", "12345"}, {"senderId", "987654321"}, {"owner", owner.toUpperCase()}, {"language", "fr"},
      };
      for (Object[] field : broken) {
         assertEquals(field[0] + "=" + field[1], "reject native_push_config_invalid",
               dispatch("enable", config(field)));
      }
      // A rejected enable leaves push disabled.
      assertFalse(NativePushStore.isEnabled(context));
   }

   @Test
   public void theQueueKeepsToItsLimits() {
      // A pair is two lowercase UUIDs joined by a comma, and pairs are separated by newlines.
      String first = UUID.randomUUID() + "," + UUID.randomUUID();
      // A duplicate line collapses into one pair.
      assertEquals(1, NativePushUnlinks.parse(first + "\n" + first).size());
      assertEquals(first, NativePushUnlinks.serialize(NativePushUnlinks.parse(first)));
      // One bad line, whether it uses the wrong separator or uppercase, makes the whole parse
      // return null rather than dropping that line.
      assertNull(NativePushUnlinks.parse(first + "\n" + first.replace(",", ";")));
      assertNull(NativePushUnlinks.parse(first + "\n" + first.toUpperCase()));
      List<String> lines = new ArrayList<>();
      for (int index = 0; index < 33; index++) {
         lines.add(UUID.randomUUID() + "," + UUID.randomUUID());
      }
      // 32 pairs fit in 2368 characters; a 33rd is over both limits.
      assertEquals(32, NativePushUnlinks.parse(String.join("\n", lines.subList(0, 32))).size());
      assertNull(NativePushUnlinks.parse(String.join("\n", lines)));
      List<NativePushUnlink> many = new ArrayList<>();
      for (int index = 0; index < 33; index++) {
         many.add(new NativePushUnlink(UUID.randomUUID().toString(), UUID.randomUUID().toString()));
      }
      // serialize also returns null for more than 32 pairs or for ids that are not UUIDs.
      assertNull(NativePushUnlinks.serialize(many));
      assertNull(NativePushUnlinks.serialize(List.of(new NativePushUnlink("a", "b"))));
   }

   @Test
   public void enableIsRejectedAsTheCodeNamesThem() throws Exception {
      // An unknown action is rejected before anything else is checked.
      assertEquals("reject native_push_action_invalid", dispatch("bogus", null));
      // The prompt denied.
      shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
      assertEquals("reject push_not_allowed", dispatch("enable", config()));
      shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
      shadowOf(notifications).setNotificationsEnabled(false);
      // Notifications switched off for the app give the same code as a denied prompt.
      assertEquals("reject push_not_allowed", dispatch("enable", config()));
      shadowOf(notifications).setNotificationsEnabled(true);
      // Without the Play services package, enable is rejected.
      shadowOf(context.getPackageManager()).removePackage("com.google.android.gms");
      assertEquals("reject google_play_services_unavailable", dispatch("enable", config()));
      Device.installPlayServices(PlayServicesAvailability.MIN_VERSION_CODE);
      // A reset that cannot run: no stored config to start Firebase from.
      preferences().edit().putBoolean("resetPending", true).commit();
      assertEquals("reject native_push_reset_pending", dispatch("enable", config()));
      // enabled is set with no stored config, so refresh has nothing to start Firebase from.
      preferences().edit().putBoolean("enabled", true).commit();
      assertEquals("reject native_push_unavailable", dispatch("refresh", null));
      // Clearing the preferences returns to a clean state before the registration checks.
      preferences().edit().clear().commit();

      dispatch("enable", config());
      // With the token API off, refresh fails and turns push off.
      FirebaseMessaging.getInstance().tokenApi.enabled = false;
      assertEquals("reject native_push_registration_failed", dispatch("refresh", null));
      assertFalse(NativePushStore.isEnabled(context));
      FirebaseMessaging.getInstance().tokenApi.enabled = true;
      send("enable", config());
      // The stored owner changes before the sent enable finishes, so its answer is a rejection
      // instead of the enabled state.
      preferences().edit().putString("owner", UUID.randomUUID().toString()).commit();
      device.settle();
      assertEquals("reject native_push_session_changed", device.answers.remove(0));

      StringBuilder queue = new StringBuilder();
      for (int index = 0; index < 32; index++) {
         queue.append(index == 0 ? "" : "\n").append(UUID.randomUUID()).append(',').append(UUID.randomUUID());
      }
      // A stored queue already holding 32 pairs, the most that parse accepts, makes enable answer
      // native_push_unlink_pending.
      preferences().edit().clear().putString("pendingUnlinks", queue.toString()).commit();
      assertEquals("reject native_push_unlink_pending", dispatch("enable", config()));
   }
}
