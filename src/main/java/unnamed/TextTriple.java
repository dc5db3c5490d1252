package unnamed;

/**
 * The localized title, text and stop label of the driving location notification.
 */
public final class TextTriple {
   public final String title;
   public final String text;
   public final String stopLabel;

   public TextTriple(String title, String text, String stopLabel) {
      this.title = title;
      this.text = text;
      this.stopLabel = stopLabel;
   }
}
