package unnamed;

import android.content.res.Configuration;
import android.content.res.Resources;

/**
 * Detects dark mode: h gives Boolean.TRUE when the resources are in night mode.
 */
public final class gs {
   public static final gs i = new gs();

   public Object h(Resources resources) {
      return (resources.getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
            == Configuration.UI_MODE_NIGHT_YES;
   }
}
