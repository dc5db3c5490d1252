package unnamed;

import android.content.res.Configuration;
import android.content.res.Resources;

/**
 * Detects dark mode: true when the resources are in night mode.
 */
public final class DarkModeDetector {
   public static final DarkModeDetector INSTANCE = new DarkModeDetector();

   public boolean isDarkMode(Resources resources) {
      return (resources.getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
            == Configuration.UI_MODE_NIGHT_YES;
   }
}
