// Stand-in for Firebase and Play services (no network; state in memory and in the app's preferences).
package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public final class CallbackExecutors {
   // Runs the work on the main thread.
   public static final Executor DEFAULT = command -> new Handler(Looper.getMainLooper()).post(command);
}
