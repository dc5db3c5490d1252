package unnamed;

import android.content.pm.PackageManager;

public final class PackageFlags {
   // API 33 form of GET_PERMISSIONS.
   public static PackageManager.PackageInfoFlags permissionsFlags() {
      return PackageManager.PackageInfoFlags.of(PackageManager.GET_PERMISSIONS);
   }
}
