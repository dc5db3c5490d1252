package unnamed;

import android.view.View;
import android.view.Window;

/**
 * API 29 lets the bars keep their scrims instead of a contrast of the system's own.
 */
public class ap extends zo {
   @Override
   public void w(dt0 status, dt0 navigation, Window window, View decor, boolean statusDark, boolean navigationDark) {
      super.w(status, navigation, window, decor, statusDark, navigationDark);
      window.setStatusBarContrastEnforced(false);
      window.setNavigationBarContrastEnforced(false);
   }
}
