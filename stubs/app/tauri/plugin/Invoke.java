// Stand-in for the Tauri host library (app.tauri), which comes with the framework's native core.
package app.tauri.plugin;

import com.fasterxml.jackson.databind.ObjectMapper;

import unnamed.MessageHandler;

/**
 * One call from the page: its arguments as JSON, the mapper that reads them, and the host's
 * callbacks that take the answer.
 */
public final class Invoke {
   private final String args;
   private final ObjectMapper mapper;
   private final MessageHandler resolved;
   private final MessageHandler rejected;

   public Invoke(String args, ObjectMapper mapper, MessageHandler resolved, MessageHandler rejected) {
      this.args = args;
      this.mapper = mapper;
      this.resolved = resolved;
      this.rejected = rejected;
   }

   // Reads the arguments into the type; checked errors leave unchecked.
   public <T> T parseArgs(Class<T> type) {
      try {
         return mapper.readValue(args, type);
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   // Hands the result's JSON to the host.
   public void resolve(JSObject data) {
      resolved.handle(new PluginResult(data).toString());
   }

   public void reject(String message) {
      // The message goes to the host bare, while Tauri's Invoke sends an error object that carries
      // it in a message field.
      rejected.handle(message);
   }

   // Rethrows checked exceptions without declaring them.
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
