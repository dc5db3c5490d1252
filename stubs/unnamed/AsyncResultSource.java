// Stand-in for Firebase and Play services (no network; state in memory and in the app's preferences).
package unnamed;

/**
 * The producer's side of a task: whoever holds it completes result.
 */
public final class AsyncResultSource {
   public final TaskImpl result = new TaskImpl();
}
