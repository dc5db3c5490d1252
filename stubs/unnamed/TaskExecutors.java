// Stand-in for Firebase and Play services (no network; state in memory and in the app's preferences).
package unnamed;

import java.util.concurrent.Executor;

public final class TaskExecutors {
   // Runs the work on the thread that hands it over.
   public static final Executor INLINE = Runnable::run;
}
