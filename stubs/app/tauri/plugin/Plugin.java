// Stand-in for the Tauri host library (app.tauri), which comes with the framework's native core.
package app.tauri.plugin;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import app.tauri.PermissionState;
import app.tauri.annotation.Permission;
import app.tauri.annotation.PermissionCallback;
import app.tauri.annotation.TauriPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A plugin that the host loads with the app's activity. Permissions are named by the aliases of
 * the class's @TauriPlugin.
 */
public abstract class Plugin {
   private static final int PERMISSION_REQUEST = 9538;
   private final Activity host;

   public Plugin(Activity activity) {
      this.host = activity;
   }

   // GRANTED when the activity holds every permission of the alias, else PROMPT.
   public PermissionState getPermissionState(String alias) {
      for (String permission : permissions(alias)) {
         if (host.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            // Refused and never-asked permissions both give PROMPT here, while Tauri's Plugin can
            // answer DENIED.
            return PermissionState.PROMPT;
         }
      }
      return PermissionState.GRANTED;
   }

   /**
    * Asks the user for the alias's permissions, then calls the plugin's @PermissionCallback method
    * of that name with the invoke on the main thread.
    */
   public void requestPermissionForAlias(String alias, Invoke invoke, String callbackName) {
      host.requestPermissions(permissions(alias), PERMISSION_REQUEST);
      // The callback is posted at once, not after the user answers as in Tauri, so it can still
      // find the permissions ungranted.
      new Handler(Looper.getMainLooper()).post(() -> {
         try {
            Method callback = getClass().getDeclaredMethod(callbackName, Invoke.class);
            if (!callback.isAnnotationPresent(PermissionCallback.class)) {
               throw new IllegalStateException(callbackName + " is not a @PermissionCallback");
            }
            callback.setAccessible(true);
            callback.invoke(this, invoke);
         } catch (InvocationTargetException e) {
            throw new IllegalStateException(e.getCause());
         } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
         }
      });
   }

   private String[] permissions(String alias) {
      for (Permission permission : getClass().getAnnotation(TauriPlugin.class).permissions()) {
         if (permission.alias().equals(alias)) {
            return permission.strings();
         }
      }
      throw new IllegalArgumentException("unknown permission alias " + alias);
   }
}
