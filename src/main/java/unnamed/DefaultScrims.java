package unnamed;

import android.graphics.Color;

/**
 * The default scrims behind the system bars.
 */
public final class DefaultScrims {
   public static final int LIGHT = Color.argb(0xe6, 0xff, 0xff, 0xff);
   public static final int DARK = Color.argb(0x80, 0x1b, 0x1b, 0x1b);
}
