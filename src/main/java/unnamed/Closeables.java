package unnamed;

import java.io.Closeable;
import java.io.IOException;

public final class Closeables {
   /**
    * Closes the stream. With a cause, a failure to close is added to it as suppressed instead of
    * being thrown.
    */
   public static void closeFinally(Closeable closeable, Throwable cause) throws IOException {
      if (cause == null) {
         closeable.close();
         return;
      }
      try {
         closeable.close();
      } catch (Throwable thrown) {
         cause.addSuppressed(thrown);
      }
   }
}
