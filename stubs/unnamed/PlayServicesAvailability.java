// Stand-in for Google Play services' availability check.
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;

public final class PlayServicesAvailability {
   public static final PlayServicesAvailability INSTANCE = new PlayServicesAvailability();
   public static final int MIN_VERSION_CODE = 12451000;
   private static final int SERVICE_MISSING = 1;
   private static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;

   // 0 when com.google.android.gms is installed at the version or later.
   public int checkAvailability(Context context, int minVersionCode) {
      try {
         long version = context.getPackageManager().getPackageInfo("com.google.android.gms", 0).getLongVersionCode();
         // Only presence and version are checked, while Google Play services' own check also
         // reports a disabled package.
         return version >= minVersionCode ? 0 : SERVICE_VERSION_UPDATE_REQUIRED;
      } catch (PackageManager.NameNotFoundException e) {
         return SERVICE_MISSING;
      }
   }
}
