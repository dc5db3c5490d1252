// Stand-in for Firebase and Play services (no network; state in memory and in the app's preferences).
package unnamed;

import java.util.function.Consumer;

/**
 * A task of the Play services task API, as the app uses it.
 */
public interface PushTask {
   // Calls the listener on the main thread once the task is complete.
   PushTask addOnCompleteListener(Consumer<TaskImpl> listener);
}
