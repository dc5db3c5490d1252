package unnamed;

import android.util.Log;

import java.util.function.Function;

/**
 * Reports problems to the log. As a continuation, 3 follows the deletion of the messaging token:
 * a failure is reported and passed on.
 */
public final class Diagnostics implements Function<TaskImpl, Object> {
   private final int kind;

   public Diagnostics(int kind) {
      this.kind = kind;
   }

   public static void report(String message) {
      Log.w("NativePush", message);
   }

   @Override
   public Object apply(TaskImpl task) {
      if (kind != 3) {
         throw new IllegalArgumentException("Diagnostics " + kind);
      }
      if (!task.isSuccessful()) {
         report("native_push_token_delete_failed");
         throw new IllegalStateException("native_push_token_delete_failed", task.getException());
      }
      return null;
   }
}
