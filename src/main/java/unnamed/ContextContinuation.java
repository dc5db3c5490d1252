package unnamed;

import android.content.Context;

import java.util.function.Function;

/**
 * 4: after the messaging token is deleted, clears resetPending and finishes; a failed deletion is
 * handed on, so resetPending stays for the next try.
 */
public final class ContextContinuation implements Function<TaskImpl, PushTask> {
   private final int kind;
   private final Context context;

   public ContextContinuation(int kind, Context context) {
      this.kind = kind;
      this.context = context;
   }

   @Override
   public PushTask apply(TaskImpl task) {
      if (kind != 4) {
         throw new IllegalArgumentException("ContextContinuation " + kind);
      }
      if (!task.isSuccessful()) {
         return task;
      }
      context.getSharedPreferences("belvario_native_push", Context.MODE_PRIVATE).edit()
            .putBoolean("resetPending", false).commit();
      return Tasks.forResult(null);
   }
}
