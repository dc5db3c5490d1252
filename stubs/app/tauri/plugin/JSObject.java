// Stand-in for the Tauri host library (app.tauri), which comes with the framework's native core.
package app.tauri.plugin;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON object whose puts throw no checked exceptions.
 */
public class JSObject extends JSONObject {
   @Override
   public JSObject put(String name, boolean value) {
      return put(name, (Object) value);
   }

   @Override
   public JSObject put(String name, Object value) {
      try {
         super.put(name, value);
         return this;
      } catch (JSONException e) {
         // This throws, where Tauri's JSObject ignores the JSONException and returns itself.
         throw new IllegalArgumentException(e);
      }
   }
}
