package unnamed;

import android.view.View;
import android.view.Window;

/**
 * Edge-to-edge below API 26: status bar icons follow the mode, the navigation bar keeps light
 * icons, so it takes the dark scrim.
 */
public class EdgeToEdgeBase implements EdgeToEdge {
   @Override
   public void setUp(SystemBarStyle status, SystemBarStyle navigation, Window window, View decor,
         boolean statusDark, boolean navigationDark) {
      window.setStatusBarColor(status.scrim(statusDark));
      window.setNavigationBarColor(navigation.scrim(true));
      int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
      if (!statusDark) {
         flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
      }
      decor.setSystemUiVisibility(flags);
   }

   @Override
   public void adjustLayoutInDisplayCutoutMode(Window window) {
   }
}
