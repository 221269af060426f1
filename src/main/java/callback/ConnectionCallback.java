/*
 * Holds the three connection blocks. Each starts as a no-op, so an outcome the caller didn't set
 * is ignored. Each setter replaces its block, so the last one given wins, and the connector reads
 * the blocks through the getters.
 */
package callback;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * The blocks a caller gives for the connection's outcomes; each runs on the main thread.
 */
public final class ConnectionCallback {
    private Function0<Unit> succeed = () -> Unit.INSTANCE;
    private Function1<Throwable, Unit> failed = error -> Unit.INSTANCE;
    private Function0<Unit> lost = () -> Unit.INSTANCE;

    public final void connectionSucceed(Function0<Unit> block) {
        this.succeed = block;
    }

    public final void connectionFailed(Function1<Throwable, Unit> block) {
        this.failed = block;
    }

    public final void disconnected(Function0<Unit> block) {
        this.lost = block;
    }

    public final Function0<Unit> getConnectionSucceed() {
        return this.succeed;
    }

    public final Function1<Throwable, Unit> getConnectionFailed() {
        return this.failed;
    }

    public final Function0<Unit> getDisconnected() {
        return this.lost;
    }
}
