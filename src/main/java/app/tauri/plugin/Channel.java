package app.tauri.plugin;

import com.fasterxml.jackson.databind.ObjectMapper;

import unnamed.qd;

public final class Channel {
   public final long a;
   public final qd b;
   public final ObjectMapper c;

   public Channel(long id, qd handler, ObjectMapper mapper) {
      this.a = id;
      this.b = handler;
      this.c = mapper;
   }

   /**
    * Sends the string form of the PluginResult wrapping the object through b.
    */
   public final void a(JSObject object) {
      String result = (new PluginResult(object)).toString();
      this.b.h(result);
   }

   /**
    * Serializes the value to JSON with mapper c and sends it through b. Every throwable, a
    * serialization failure included, leaves unchecked.
    */
   public final void b(final Object value) {
      try {
         // Reached only after serialization succeeds, so a failure sends nothing.
         this.b.h(this.c.writeValueAsString(value));
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   // Rethrows checked exceptions without declaring them.
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
