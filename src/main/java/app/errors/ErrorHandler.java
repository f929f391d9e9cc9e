/*
 * Ends a pending task as failed with the given error, then logs that error.
 */
package app.errors;

import android.util.Log;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ErrorHandler {

    public static void handle(@NotNull PendingTask<?> task, @Nullable Throwable error) {
        task.fail(error);
        Log.e("ErrorHandler", "task failed", error);
    }
}
