// Stand-in for Firebase and Play services (no network; state in memory and in the app's preferences).
package unnamed;

import android.os.Bundle;

import java.util.Map;

/**
 * A delivered message: its raw extras, and its data once someone has read them out.
 */
public final class IncomingMessage {
   public final Bundle rawData;
   public Map<String, String> data;

   public IncomingMessage(Bundle rawData) {
      this.rawData = rawData;
   }
}
