// Stand-in for Firebase and Play services (no network; state in memory and in the app's preferences).
package unnamed;

public final class Tasks {
   public static TaskImpl forResult(Object value) {
      TaskImpl task = new TaskImpl();
      task.setResult(value);
      return task;
   }

   public static TaskImpl forException(Exception error) {
      TaskImpl task = new TaskImpl();
      task.setException(error);
      return task;
   }
}
