// Stand-in for the Tauri host library (app.tauri), which comes with the framework's native core.
package app.tauri.plugin;

import unnamed.df0;
import unnamed.qd;

/**
 * One call from the page: its arguments as JSON (c), the mapper that reads them (d), and the
 * host's callbacks that take the answer.
 */
public final class Invoke {
   public final String c;
   public final df0 d;
   private final qd resolved;
   private final qd rejected;

   public Invoke(String args, df0 mapper, qd resolved, qd rejected) {
      this.c = args;
      this.d = mapper;
      this.resolved = resolved;
      this.rejected = rejected;
   }

   public <T> T parseArgs(Class<T> type) {
      return d.g(type, c);
   }

   // Hands the result's JSON to the host.
   public void resolve(JSObject data) {
      resolved.h(new PluginResult(data).toString());
   }

   public void reject(String message) {
      rejected.h(message);
   }
}
