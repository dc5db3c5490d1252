package unnamed;

import android.view.Window;
import android.view.WindowManager;

/**
 * API 28 adds the display cutout mode.
 */
public class EdgeToEdgeApi28 extends EdgeToEdgeApi26 {
   @Override
   public void adjustLayoutInDisplayCutoutMode(Window window) {
      WindowManager.LayoutParams attributes = window.getAttributes();
      attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
      window.setAttributes(attributes);
   }
}
