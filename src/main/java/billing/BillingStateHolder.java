package billing;

/**
 * Handle returned by createConnection: reads the current state and starts connecting.
 */
public interface BillingStateHolder {
    ConnectionState getState();

    void connect();

    /** Tears the connection down: the service is unbound and the state is disconnected. */
    void disconnect();
}
