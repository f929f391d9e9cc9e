/*
 * Passes a pending task and its possibly null error straight to ErrorHandler.handle, adding
 * nothing.
 */
package app.errors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class FailureReporter {

    public static final void reportFailure(@NotNull PendingTask<?> task, @Nullable Throwable error) {
        ErrorHandler.handle(task, error);
    }
}
