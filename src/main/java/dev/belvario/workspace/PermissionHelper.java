/*
 * Answers two different permission questions. hasPermission asks whether the app's own package
 * declares a permission among its requested permissions. hasAllPermissions asks whether every
 * given permission is currently granted at runtime.
 */
package dev.belvario.workspace;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.CollectionBuilders;
import unnamed.PackageFlags;
import unnamed.PermissionChecks;

public final class PermissionHelper {

    public static boolean hasPermission(Context context, String permission) {
        context.getClass();
        String[] permissions;
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo packageInfo;
            // From API 33 the package lookup takes a flags object, built through PackageFlags;
            // older versions pass the integer GET_PERMISSIONS flag.
            if (Build.VERSION.SDK_INT >= 33) {
                packageInfo = manager.getPackageInfo(
                    context.getPackageName(),
                    PackageFlags.permissionsFlags());
            } else {
                packageInfo = manager.getPackageInfo(
                    context.getPackageName(),
                    PackageManager.GET_PERMISSIONS);
            }
            permissions = packageInfo != null
                ? packageInfo.requestedPermissions
                : null;
        } catch (Exception e) {
            permissions = null;
        }
        // A package that requests no permissions leaves requestedPermissions null or empty, and
        // the answer is false.
        if (permissions == null || permissions.length == 0) return false;
        List list = CollectionBuilders.listOf(Arrays.copyOf(permissions, permissions.length));
        return new ArrayList(list).contains(permission);
    }

    /**
     * Stops at the first permission not granted. An empty array returns true.
     */
    public static boolean hasAllPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            context.getClass();
            if (PermissionChecks.checkSelfPermission(context, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
