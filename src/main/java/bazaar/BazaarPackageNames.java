package bazaar;

import java.util.Arrays;
import java.util.List;

/** Cafe Bazaar's package names, in order of preference. */
public final class BazaarPackageNames {
    public static final BazaarPackageNames INSTANCE = new BazaarPackageNames();

    private BazaarPackageNames() {
    }

    public final List<String> getPackageNames() {
        return Arrays.asList("com.farsitel.bazaar", "com.farsitel.bazaar.tv");
    }
}
