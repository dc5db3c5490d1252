package unnamed;

import java.util.Collection;

public final class Iterables {
   // A collection's size, or 10 for another iterable.
   public static int capacityOf(Iterable<?> items) {
      return items instanceof Collection ? ((Collection<?>) items).size() : 10;
   }
}
