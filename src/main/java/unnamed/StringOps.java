package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class StringOps {
   public static boolean startsWith(String text, String prefix) {
      return text.startsWith(prefix);
   }

   /**
    * Splits at every one of the delimiters; empty parts, leading and trailing ones included, are
    * kept.
    */
   public static List<String> splitByChars(CharSequence text, char[] delimiters) {
      String[] strings = new String[delimiters.length];
      for (int index = 0; index < delimiters.length; index++) {
         strings[index] = String.valueOf(delimiters[index]);
      }
      return splitByStrings(text, strings);
   }

   /**
    * Splits at every occurrence of any delimiter, the first that matches at a position winning;
    * empty parts are kept.
    */
   public static List<String> splitByStrings(CharSequence text, String[] delimiters) {
      String input = text.toString();
      List<String> parts = new ArrayList<>();
      int start = 0;
      int index = 0;
      scan:
      while (index < input.length()) {
         for (String delimiter : delimiters) {
            if (!delimiter.isEmpty() && input.startsWith(delimiter, index)) {
               parts.add(input.substring(start, index));
               index += delimiter.length();
               start = index;
               continue scan;
            }
         }
         index++;
      }
      parts.add(input.substring(start));
      return parts;
   }
}
