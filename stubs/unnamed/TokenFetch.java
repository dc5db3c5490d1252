// Stand-in for Firebase and Play services (no network; state in memory and in the app's preferences).
package unnamed;

import com.google.firebase.messaging.FirebaseMessaging;

/**
 * 8: fetches the messaging token into the source's task.
 */
public final class TokenFetch implements Runnable {
   private final int kind;
   private final FirebaseMessaging messaging;
   private final AsyncResultSource source;

   public TokenFetch(int kind, FirebaseMessaging messaging, AsyncResultSource source) {
      this.kind = kind;
      this.messaging = messaging;
      this.source = source;
   }

   @Override
   public void run() {
      if (kind != 8) {
         throw new IllegalArgumentException("TokenFetch " + kind);
      }
      try {
         source.result.setResult(messaging.fetchToken());
      } catch (Exception e) {
         source.result.setException(e);
      }
   }
}
