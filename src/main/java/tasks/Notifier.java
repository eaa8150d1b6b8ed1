package tasks;

/** Tells a remote service something, without waiting for an answer. */
public interface Notifier {
    void notifyRemote();
}
