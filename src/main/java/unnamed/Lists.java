package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

public final class Lists {
   // A new list: the items, then the one added.
   public static <T> List<T> plus(List<? extends T> list, T item) {
      List<T> result = new ArrayList<>(list);
      result.add(item);
      return result;
   }

   public static <T> List<T> copyOf(Collection<? extends T> items) {
      return new ArrayList<>(items);
   }

   // Each item once, in the order of first appearance.
   public static <T> List<T> distinct(Iterable<? extends T> items) {
      LinkedHashSet<T> seen = new LinkedHashSet<>();
      for (T item : items) {
         seen.add(item);
      }
      return new ArrayList<>(seen);
   }

   /**
    * Joins the items, each turned into text by the transform when one is given, else by
    * String.valueOf. A null prefix or postfix means none; the mask only says which arguments were
    * left at their defaults and changes nothing.
    */
   public static String joinToString(Iterable<?> items, CharSequence separator, CharSequence prefix,
         CharSequence postfix, Transform transform, int mask) {
      StringBuilder builder = new StringBuilder(prefix == null ? "" : prefix);
      boolean first = true;
      for (Object item : items) {
         if (!first) {
            builder.append(separator);
         }
         first = false;
         builder.append(transform == null ? String.valueOf(item) : transform.apply(item));
      }
      return builder.append(postfix == null ? "" : postfix).toString();
   }
}
