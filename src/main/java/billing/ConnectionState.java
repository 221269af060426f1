package billing;

/**
 * Where the connection to Bazaar's billing service stands.
 */
public enum ConnectionState {
    CONNECTED,
    FAILED_TO_CONNECT,
    DISCONNECTED
}
