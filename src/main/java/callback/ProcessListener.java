package callback;

/** Receives the output of a process the app runs, one line at a time. */
public interface ProcessListener {
    void onOutput(String line);
}
