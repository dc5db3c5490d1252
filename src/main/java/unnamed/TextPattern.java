package unnamed;

import java.util.regex.Pattern;

public final class TextPattern {
   private final Pattern pattern;

   public TextPattern(String regex) {
      this.pattern = Pattern.compile(regex);
   }

   // True only when the whole input matches.
   public boolean matches(CharSequence input) {
      return pattern.matcher(input).matches();
   }
}
