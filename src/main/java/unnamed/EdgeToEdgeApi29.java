package unnamed;

import android.view.View;
import android.view.Window;

/**
 * API 29 lets the bars keep their scrims instead of a contrast of the system's own.
 */
public class EdgeToEdgeApi29 extends EdgeToEdgeApi28 {
   @Override
   public void setUp(SystemBarStyle status, SystemBarStyle navigation, Window window, View decor,
         boolean statusDark, boolean navigationDark) {
      super.setUp(status, navigation, window, decor, statusDark, navigationDark);
      window.setStatusBarContrastEnforced(false);
      window.setNavigationBarContrastEnforced(false);
   }
}
