/*
 * Static package-info helpers: a lookup that returns null instead of throwing, and a version
 * reader that works on every platform level.
 */
package billing;

import android.content.Context;
import android.content.pm.PackageInfo;

public abstract class PackageUtils {
    public static final PackageInfo getPackageInfo(Context context, String packageName) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "context");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(packageName, "packageName");
        try {
            // Any exception, including the not-installed case, yields null, which
            // findBazaarPackage treats as the package being absent.
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (Exception e) {
            return null;
        }
    }

    public static final long getVersionCodeLong(PackageInfo packageInfo) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(packageInfo, "packageInfo");
        // getLongVersionCode exists only from API 28 (P); below that level the int versionCode is
        // widened to long.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            return packageInfo.getLongVersionCode();
        }
        return packageInfo.versionCode;
    }
}
