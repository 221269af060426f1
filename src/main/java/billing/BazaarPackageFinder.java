/*
 * Picks the package to bind for in-app billing. findPreferredPackage goes through the names from
 * BazaarPackageNames in list order and keeps each one that is installed, meets getMinVersion and
 * passes PackageVerifier. It then returns the first kept package whose bind intent resolves to a
 * service, enabled or disabled. Failing that, it returns the first kept package, or a fixed
 * default name with version 0 when none was kept. The singleton keeps no state between calls.
 */
package billing;

import kotlin.collections.CollectionsKt;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import bazaar.BazaarPackageNames;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import verification.PackageVerifier;

public final class BazaarPackageFinder {
    public static final BazaarPackageFinder INSTANCE = new BazaarPackageFinder();

    private BazaarPackageFinder() {
    }

    private final BazaarPackage findBazaarPackage(Context context, String pkgName) {
        PackageInfo pkgInfo = PackageUtils.getPackageInfo(context, pkgName);
        if (pkgInfo == null) {
            return null;
        }
        long version = PackageUtils.getVersionCodeLong(pkgInfo);
        // Only one listed name has a nonzero floor; for it, an installed code of 2999999 is
        // skipped as if absent, while 3000000 passes.
        if (version < getMinVersion(pkgName)) {
            return null;
        }
        if (!PackageVerifier.INSTANCE.isVerified(context, pkgName)) {
            return null;
        }
        return new BazaarPackage(pkgName, version);
    }

    // Also matches services whose components are currently disabled.
    private final boolean queryDisabledServices(Context ctx, Intent baseIntent) {
        Collection services = ctx.getPackageManager().queryIntentServices(baseIntent, PackageManager.MATCH_DISABLED_COMPONENTS);
        return !services.isEmpty();
    }

    private final long getMinVersion(String pkgName) {
        if ("com.farsitel.bazaar.tv".equals(pkgName)) {
            return 3000000L;
        }
        return 0L;
    }

    public final Intent buildBindIntent(String packageName) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(packageName, "packageName");
        Intent intent = new Intent("ir.cafebazaar.pardakht.InAppBillingService.BIND");
        intent.setPackage(packageName);
        // Setting both the package and the class name makes the intent explicit, so it names one
        // component instead of any handler of the action.
        intent.setClassName(packageName, "com.farsitel.bazaar.inappbilling.service.InAppBillingService");
        return intent;
    }

    public final boolean canResolveService(Context context, Intent intent) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "context");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(intent, "intent");
        Collection services = context.getPackageManager().queryIntentServices(intent, 0);
        // The enabled-only query runs first; the disabled-component query runs only when that one
        // finds nothing.
        return !services.isEmpty() || queryDisabledServices(context, intent);
    }

    public final BazaarPackage findPreferredPackage(Context context) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "context");
        Iterable<String> packageNames = BazaarPackageNames.INSTANCE.getPackageNames();
        List<BazaarPackage> validPackages = new ArrayList<>();
        for (String name : packageNames) {
            BazaarPackage pkg = findBazaarPackage(context, name);
            if (pkg != null) {
                validPackages.add(pkg);
            }
        }
        for (BazaarPackage pkg : validPackages) {
            // A fresh bind intent is built for each candidate, and the earliest listed package
            // that resolves wins.
            if (canResolveService(context, buildBindIntent(pkg.getPackageName()))) {
                return pkg;
            }
        }
        // No package exposes the billing service: fall back to the first valid one, then the default.
        BazaarPackage bestPkg = CollectionsKt.firstOrNull(validPackages);
        if (bestPkg == null) {
            return new BazaarPackage("com.farsitel.bazaar", 0L);
        }
        return bestPkg;
    }
}
