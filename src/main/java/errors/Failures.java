/*
 * Helpers that always throw IllegalStateException and never return, despite the Void return type.
 */
package errors;

import java.util.concurrent.ConcurrentHashMap;

public abstract class Failures {
    private static final ConcurrentHashMap cache = new ConcurrentHashMap();

    public static final Void fail(String message) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(message, "message");
        throw new IllegalStateException(message);
    }

    public static Void failOrDefault(String message, int i, Object obj) {
        // When bit 0 of i is set, the given message is replaced by a fixed default; obj is
        // ignored.
        if ((i & 1) != 0) {
            message = "should not be called";
        }
        return fail(message);
    }
}
