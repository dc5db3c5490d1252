// Stand-in for Firebase and Play services (no network; state in memory and in the app's preferences).
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;
import java.util.concurrent.Executor;

import unnamed.AppInstance;
import unnamed.InstallationIds;
import unnamed.TaskExecutors;
import unnamed.TaskImpl;
import unnamed.Tasks;

/**
 * Messaging of the default Firebase app: issues a token for the installation and keeps it until it
 * is deleted.
 */
public final class FirebaseMessaging {
   // Whether the token API is on.
   public final TokenApi tokenApi = new TokenApi();
   // Where token work runs; tokens are issued here, not fetched, so it runs in place.
   public final Executor tokenExecutor = TaskExecutors.INLINE;
   private final SharedPreferences preferences;
   private final InstallationIds installationIds;

   public FirebaseMessaging(Context context, InstallationIds installationIds) {
      this.installationIds = installationIds;
      this.preferences = context.getSharedPreferences("firebase_messaging", Context.MODE_PRIVATE);
   }

   // The default app's messaging; IllegalStateException when there is no default app.
   public static FirebaseMessaging getInstance() {
      return (FirebaseMessaging) AppInstance.getDefault().components.get(FirebaseMessaging.class);
   }

   // Sets whether a token is made at start without being asked for.
   public void setAutoInitEnabled(boolean autoInit) {
      // This only stores the flag, while Firebase also starts getting a token when it is turned
      // on.
      preferences.edit().putBoolean("auto_init", autoInit).apply();
   }

   // Deletes the current token.
   public TaskImpl deleteToken() {
      preferences.edit().remove("token").commit();
      return Tasks.forResult(null);
   }

   /**
    * The current token, issued for the installation when there is none.
    */
   public synchronized String fetchToken() {
      String token = preferences.getString("token", null);
      if (token == null) {
         // The token is made on the device from the installation id and a random UUID, while
         // Firebase gets tokens from its servers.
         token = installationIds.getId().getResult() + ":" + UUID.randomUUID();
         preferences.edit().putString("token", token).commit();
      }
      return token;
   }

   public static final class TokenApi {
      public volatile boolean enabled = true;

      public boolean isEnabled() {
         return enabled;
      }
   }
}
