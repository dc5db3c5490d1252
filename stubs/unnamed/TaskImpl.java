// Stand-in for Firebase and Play services (no network; state in memory and in the app's preferences).
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * A task that completes once, with a result or an exception.
 */
public class TaskImpl implements PushTask {
   private final List<Runnable> waiting = new ArrayList<>();
   private boolean done;
   private Object result;
   private Exception exception;

   public synchronized boolean isDone() {
      return done;
   }

   public synchronized boolean isSuccessful() {
      return done && exception == null;
   }

   public synchronized Object getResult() {
      if (!done) {
         throw new IllegalStateException("Task is not yet complete");
      }
      if (exception != null) {
         // The failure is wrapped in IllegalStateException, while the Play services task throws
         // RuntimeExecutionException here.
         throw new IllegalStateException(exception);
      }
      return result;
   }

   public synchronized Exception getException() {
      return exception;
   }

   public void setResult(Object value) {
      complete(value, null);
   }

   public void setException(Exception error) {
      complete(null, error);
   }

   @Override
   public TaskImpl addOnCompleteListener(Consumer<TaskImpl> listener) {
      return listen(CallbackExecutors.DEFAULT, listener);
   }

   // A task of what the continuation returns, or of what it throws.
   public TaskImpl continueWith(Executor executor, Function<TaskImpl, ?> continuation) {
      TaskImpl next = new TaskImpl();
      listen(executor, task -> {
         try {
            next.setResult(continuation.apply(task));
         } catch (Exception e) {
            next.setException(e);
         }
      });
      return next;
   }

   // A task that completes as the task that the continuation returns does.
   public TaskImpl continueWithTask(Executor executor, Function<TaskImpl, ? extends PushTask> continuation) {
      TaskImpl next = new TaskImpl();
      listen(executor, task -> {
         try {
            ((TaskImpl) continuation.apply(task)).listen(TaskExecutors.INLINE, finished -> {
               if (finished.isSuccessful()) {
                  next.setResult(finished.getResult());
               } else {
                  next.setException(finished.getException());
               }
            });
         } catch (Exception e) {
            next.setException(e);
         }
      });
      return next;
   }

   private void complete(Object value, Exception error) {
      List<Runnable> listeners;
      synchronized (this) {
         if (done) {
            throw new IllegalStateException("Task is already complete");
         }
         done = true;
         result = value;
         exception = error;
         listeners = new ArrayList<>(waiting);
         waiting.clear();
      }
      listeners.forEach(Runnable::run);
   }

   private TaskImpl listen(Executor executor, Consumer<TaskImpl> listener) {
      Runnable call = () -> executor.execute(() -> listener.accept(this));
      synchronized (this) {
         if (!done) {
            waiting.add(call);
            return this;
         }
      }
      call.run();
      return this;
   }
}
