package unnamed;

/**
 * A system bar's style: its scrim in light and in dark mode. The caller applies the dark mode
 * detector to pick one.
 */
public final class SystemBarStyle {
   public final int lightScrim;
   public final int darkScrim;

   public SystemBarStyle(int lightScrim, int darkScrim, DarkModeDetector detector) {
      this.lightScrim = lightScrim;
      this.darkScrim = darkScrim;
   }

   public int scrim(boolean dark) {
      return dark ? darkScrim : lightScrim;
   }
}
