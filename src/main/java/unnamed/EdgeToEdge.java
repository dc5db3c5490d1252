package unnamed;

import android.view.View;
import android.view.Window;

/**
 * Edge-to-edge for one range of API levels.
 */
public interface EdgeToEdge {
   /**
    * Colours the bars from the scrims, picks light or dark bar icons and draws the content behind
    * the bars.
    */
   void setUp(SystemBarStyle status, SystemBarStyle navigation, Window window, View decor,
         boolean statusDark, boolean navigationDark);

   // Lets the content reach into the display cutout.
   void adjustLayoutInDisplayCutoutMode(Window window);
}
