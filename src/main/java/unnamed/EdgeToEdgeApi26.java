package unnamed;

import android.view.View;
import android.view.Window;

/**
 * API 26 adds dark navigation bar icons.
 */
public class EdgeToEdgeApi26 extends EdgeToEdgeBase {
   @Override
   public void setUp(SystemBarStyle status, SystemBarStyle navigation, Window window, View decor,
         boolean statusDark, boolean navigationDark) {
      super.setUp(status, navigation, window, decor, statusDark, navigationDark);
      window.setNavigationBarColor(navigation.scrim(navigationDark));
      if (!navigationDark) {
         decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
      }
   }
}
