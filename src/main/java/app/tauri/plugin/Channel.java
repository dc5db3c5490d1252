package app.tauri.plugin;

import com.fasterxml.jackson.databind.ObjectMapper;

import unnamed.MessageHandler;

public final class Channel {
   public final long id;
   public final MessageHandler handler;
   public final ObjectMapper jsonMapper;

   public Channel(long id, MessageHandler handler, ObjectMapper jsonMapper) {
      this.id = id;
      this.handler = handler;
      this.jsonMapper = jsonMapper;
   }

   /**
    * Sends the string form of the PluginResult wrapping the object through the handler.
    */
   public final void send(JSObject object) {
      String result = (new PluginResult(object)).toString();
      this.handler.handle(result);
   }

   /**
    * Serializes the value to JSON with jsonMapper and sends it through the handler. Every
    * throwable, a serialization failure included, leaves unchecked.
    */
   public final void sendObject(final Object value) {
      try {
         // Reached only after serialization succeeds, so a failure sends nothing.
         this.handler.handle(this.jsonMapper.writeValueAsString(value));
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   // Rethrows checked exceptions without declaring them.
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
