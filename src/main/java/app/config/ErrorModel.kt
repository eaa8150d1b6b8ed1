package app.config

/** The screen's dialog helper (the bindings' dialogHelper variable). */
class ErrorModel
