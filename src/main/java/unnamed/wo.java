package unnamed;

import android.graphics.Color;

/**
 * The default scrims behind the system bars.
 */
public final class wo {
   public static final int a = Color.argb(0xe6, 0xff, 0xff, 0xff);
   public static final int b = Color.argb(0x80, 0x1b, 0x1b, 0x1b);
}
