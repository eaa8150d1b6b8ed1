package tasks;

/** The side of a task that completes it. */
public final class TaskSource {
    private Object result;

    public void setResult(Object result) {
        this.result = result;
    }

    public Object getResult() {
        return result;
    }
}
