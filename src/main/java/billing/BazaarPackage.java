/*
 * Immutable value pairing a package name with its long version code; two instances are equal only
 * when both the name and the code match, and hashCode mixes the same two fields so equal values
 * hash alike.
 */
package billing;

public final class BazaarPackage {
    private final String packageName;
    private final long versionCode;

    public BazaarPackage(String packageName, long versionCode) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(packageName, "packageName");
        this.packageName = packageName;
        this.versionCode = versionCode;
    }

    public final String getPackageName() {
        return this.packageName;
    }

    public final long getVersionCode() {
        return this.versionCode;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof BazaarPackage)) {
            return false;
        }
        BazaarPackage that = (BazaarPackage) other;
        if (!this.packageName.equals(that.packageName)) {
            return false;
        }
        return this.versionCode == that.versionCode;
    }

    public int hashCode() {
        // Int arithmetic wraps on overflow, and Long.hashCode folds the 64-bit code to 32 bits, so
        // a version code of 5 adds 5 to the name hash times 31.
        return (this.packageName.hashCode() * 31) + Long.hashCode(this.versionCode);
    }

    public String toString() {
        return "BazaarPackage(packageName=" + this.packageName + ", versionCode=" + this.versionCode + ")";
    }
}
