package unnamed;

/**
 * A system bar's style: its scrim in light and in dark mode, and the dark mode detector.
 */
public final class dt0 {
   public final int lightScrim;
   public final int darkScrim;
   public final gs detector;

   public dt0(int lightScrim, int darkScrim, gs detector) {
      this.lightScrim = lightScrim;
      this.darkScrim = darkScrim;
      this.detector = detector;
   }

   public int scrim(boolean dark) {
      return dark ? darkScrim : lightScrim;
   }
}
