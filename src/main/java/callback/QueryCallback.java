package callback;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The blocks a caller gives for a query's outcomes; each runs on the main thread.
 */
public final class QueryCallback<T> {
    private Function1<List<T>, Unit> succeed = items -> Unit.INSTANCE;
    private Function1<Throwable, Unit> failed = error -> Unit.INSTANCE;

    public final void querySucceed(Function1<List<T>, Unit> block) {
        this.succeed = block;
    }

    public final void queryFailed(Function1<Throwable, Unit> block) {
        this.failed = block;
    }

    public final Function1<List<T>, Unit> getQuerySucceed() {
        return this.succeed;
    }

    public final Function1<Throwable, Unit> getQueryFailed() {
        return this.failed;
    }
}
