package unnamed;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The JSON mapper that the host hands to invokes and channels.
 */
public class df0 extends ObjectMapper {
   /**
    * Reads the JSON into the type; checked errors leave unchecked.
    */
   public final <T> T g(Class<T> type, String json) {
      try {
         return readValue(json, type);
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   // Rethrows checked exceptions without declaring them.
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
