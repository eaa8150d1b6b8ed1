package coroutines;

import kotlinx.coroutines.CancellableContinuation;

/** The suspended coroutine a callback resumes: with a value or a failure, or by cancelling it. */
public final class ContinuationHandle {
    private final CancellableContinuation<Object> continuation;

    public ContinuationHandle(CancellableContinuation<Object> continuation) {
        this.continuation = continuation;
    }

    public void cancel(Throwable cause) {
        continuation.cancel(cause);
    }

    /** Takes a kotlin.Result: the value itself, or a failure made by ResultKt.createFailure. */
    public void resumeWith(Object result) {
        continuation.resumeWith(result);
    }
}
