// Stand-in for Firebase and Play services (no network; state in memory and in the app's preferences).
package unnamed;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;
import java.util.Map;

/**
 * A Firebase app: its name, options and components (installation ids, messaging).
 */
public final class AppInstance {
   public static final Object LOCK = new Object();
   public static final Map<String, AppInstance> INSTANCES = new HashMap<>();
   private static final String DEFAULT_NAME = "[DEFAULT]";
   public final String name;
   public final AppOptions options;
   public final Map<Class<?>, Object> components = new HashMap<>();

   private AppInstance(String name, Context context, AppOptions options) {
      this.name = name;
      this.options = options;
      InstallationIds installationIds = new InstallationIds(context);
      components.put(InstallationIdsApi.class, installationIds);
      components.put(FirebaseMessaging.class, new FirebaseMessaging(context, installationIds));
   }

   // Makes the default app; there is at most one.
   public static AppInstance initialize(Context context, AppOptions options) {
      synchronized (LOCK) {
         if (INSTANCES.containsKey(DEFAULT_NAME)) {
            throw new IllegalStateException("FirebaseApp name " + DEFAULT_NAME + " already exists!");
         }
         AppInstance app = new AppInstance(DEFAULT_NAME, context.getApplicationContext(), options);
         INSTANCES.put(DEFAULT_NAME, app);
         return app;
      }
   }

   public static AppInstance getDefault() {
      synchronized (LOCK) {
         AppInstance app = INSTANCES.get(DEFAULT_NAME);
         if (app == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
         }
         return app;
      }
   }

   // Apps are never deleted here, so every instance passes.
   public void checkNotDeleted() {
   }
}
