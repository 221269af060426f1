package tracking;

import billing.ConnectionState;

import com.android.vending.billing.IInAppBillingService;

/**
 * Tracks the connection to Bazaar: its state and, while connected, the bound billing service.
 */
public final class Tracker {
    private volatile ConnectionState state = ConnectionState.DISCONNECTED;
    private volatile IInAppBillingService service;

    public final ConnectionState getState() {
        return this.state;
    }

    public final void setState(ConnectionState state) {
        this.state = state;
    }

    public final IInAppBillingService getService() {
        return this.service;
    }

    public final void setService(IInAppBillingService service) {
        this.service = service;
    }
}
