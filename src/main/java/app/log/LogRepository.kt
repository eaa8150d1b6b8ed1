package app.log

/** The session log the screen shows, one HTML line each; a connection start clears it. */
class LogRepository {
    val lines = ArrayList<String>()

    fun clear() = synchronized(lines) { lines.clear() }

    fun append(line: String) = synchronized(lines) { lines.add(line) }
}
