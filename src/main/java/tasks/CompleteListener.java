package tasks;

/** Called once a task has completed. */
public interface CompleteListener {
    void onTaskComplete(PendingTask task);
}
