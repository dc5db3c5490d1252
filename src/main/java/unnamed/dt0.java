package unnamed;

/**
 * A system bar's style: its scrim in light and in dark mode. The caller applies the dark mode
 * detector to pick one.
 */
public final class dt0 {
   public final int lightScrim;
   public final int darkScrim;

   public dt0(int lightScrim, int darkScrim, gs detector) {
      this.lightScrim = lightScrim;
      this.darkScrim = darkScrim;
   }

   public int scrim(boolean dark) {
      return dark ? darkScrim : lightScrim;
   }
}
