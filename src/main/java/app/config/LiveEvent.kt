package app.config

/** A value for a LiveData that is acted on once: the first getContentIfNotHandled takes it. */
open class LiveEvent<out T>(private val content: T?) {
    @JvmField
    var hasBeenHandled = false

    fun getContentIfNotHandled(): T? {
        if (hasBeenHandled) return null
        hasBeenHandled = true
        return content
    }
}
