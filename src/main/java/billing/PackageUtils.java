package billing;

import android.content.Context;
import android.content.pm.PackageInfo;

public abstract class PackageUtils {
    public static final PackageInfo getPackageInfo(Context context, String packageName) {
        O8.m_2.f(context, "context");
        O8.m_2.f(packageName, "packageName");
        // Any lookup failure, including a package that is not installed, becomes null instead of
        // an exception.
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (Exception e) {
            return null;
        }
    }

    public static final long getVersionCodeLong(PackageInfo packageInfo) {
        O8.m_2.f(packageInfo, "packageInfo");
        // From API 28 the long version code is read. Older levels only have the int field, which
        // is widened.
        if (android.os.Build.VERSION.SDK_INT >= 28) {
            return packageInfo.getLongVersionCode();
        }
        return (long) packageInfo.versionCode;
    }
}
