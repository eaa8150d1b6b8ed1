package app.log

/**
 * The session log the screen shows, one HTML line each; a connection start clears it, and the
 * service's log lines follow.
 */
class LogRepository {
    val lines = ArrayList<String>()

    fun clear() = synchronized(lines) { lines.clear() }

    fun append(line: String) = synchronized(lines) { lines.add(line) }

    /** The log as one HTML text. */
    fun text() = synchronized(lines) { lines.joinToString("<br>") }
}
