package config;

/**
 * How purchases are checked. Enable holds the Base64 X.509 RSA public key that every purchase must be
 * signed with.
 */
public abstract class SecurityCheck {
    private SecurityCheck() {
    }

    public static final class Enable extends SecurityCheck {
        private final String rsaPublicKey;

        public Enable(String rsaPublicKey) {
            this.rsaPublicKey = rsaPublicKey;
        }

        public final String getRsaPublicKey() {
            return this.rsaPublicKey;
        }
    }
}
