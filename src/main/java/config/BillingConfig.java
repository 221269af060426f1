package config;

/**
 * The purchase check in force, and whether the connection must find subscription support.
 */
public final class BillingConfig {
    private final SecurityCheck securityCheck;
    private final boolean subscriptionSupport;

    public BillingConfig(SecurityCheck securityCheck, boolean subscriptionSupport) {
        this.securityCheck = securityCheck;
        this.subscriptionSupport = subscriptionSupport;
    }

    public final SecurityCheck getSecurityCheck() {
        return this.securityCheck;
    }

    public final boolean getSubscriptionSupport() {
        return this.subscriptionSupport;
    }
}
