// Stand-in for the Tauri host library (app.tauri), which comes with the framework's native core.
package app.tauri.plugin;

/**
 * What a plugin answers; its string form is the JSON that goes to the page.
 */
public final class PluginResult {
   private final JSObject data;

   public PluginResult(JSObject data) {
      this.data = data;
   }

   @Override
   public String toString() {
      return String.valueOf(data);
   }
}
