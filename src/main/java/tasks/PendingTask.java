package tasks;

/** A task's outcome once it has completed: a result, an exception, or cancelled. */
public interface PendingTask {
    Exception getException();

    boolean isCanceled();

    Object getResult();
}
