/*
 * Checks that FailureReporter.reportFailure marks a PendingTask failed and keeps the error it was
 * passed; with a null error the task still ends failed and getError gives null.
 */
package app.errors;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FailureReporterTest {

    @Test
    public void reportFailureEndsTheTaskFailedWithTheGivenError() {
        PendingTask<String> task = new PendingTask<>();
        IllegalStateException error = new IllegalStateException("boom");
        FailureReporter.reportFailure(task, error);
        assertTrue(task.isFailed());
        // assertSame, not assertEquals: the stored error must be the very same instance.
        assertSame(error, task.getError());

        PendingTask<String> withoutError = new PendingTask<>();
        FailureReporter.reportFailure(withoutError, null);
        assertTrue(withoutError.isFailed());
        assertNull(withoutError.getError());
    }
}
