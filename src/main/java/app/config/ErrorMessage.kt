package app.config

/** A dialog's title and text. */
class ErrorMessage(@JvmField val title: String?, @JvmField val content: String?)
