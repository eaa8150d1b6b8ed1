package coroutines;

/** A value that no branch of a type switch matches. */
public final class NoMatchException extends RuntimeException {
}
