// Stand-in for Firebase and Play services (no network; state in memory and in the app's preferences).
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The Firebase installation id: made on first use and kept in the app's preferences.
 */
public final class InstallationIds implements InstallationIdsApi {
   private static final Object LOCK = new Object();
   private final SharedPreferences preferences;

   public InstallationIds(Context context) {
      this.preferences = context.getSharedPreferences("firebase_installations", Context.MODE_PRIVATE);
   }

   @Override
   public TaskImpl getId() {
      synchronized (LOCK) {
         String id = preferences.getString("fid", null);
         if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString("fid", id).commit();
         }
         return Tasks.forResult(id);
      }
   }
}
