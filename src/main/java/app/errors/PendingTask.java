package app.errors;

import org.jetbrains.annotations.Nullable;

/**
 * A task that ends failed with the error it was given.
 */
public class PendingTask<T> {
    private boolean failed;
    private Throwable error;

    void fail(@Nullable Throwable error) {
        this.failed = true;
        this.error = error;
    }

    public boolean isFailed() {
        return failed;
    }

    @Nullable
    public Throwable getError() {
        return error;
    }
}
