package tasks;

/** The side of a task that completes it. */
public final class TaskSource implements PendingTask {
    private Object result;

    public void setResult(Object result) {
        this.result = result;
    }

    @Override
    public Exception getException() {
        return null;
    }

    @Override
    public boolean isCanceled() {
        return false;
    }

    @Override
    public Object getResult() {
        return result;
    }
}
