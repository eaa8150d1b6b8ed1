/*
 * Both checks throw IllegalArgumentException through require, naming the operation, bound and
 * count found. For example, requireAtLeast with min 2 and one argument fails.
 */
package com.google.android.gms.internal.measurement

/** The script engine's checks of an operation's argument count. */
object ScriptArguments {
    @JvmStatic
    fun requireAtLeast(name: String, min: Int, args: List<ScriptValue>) =
        require(args.size >= min) { "$name operation requires at least $min parameters found ${args.size}" }

    @JvmStatic
    fun requireAtMost(name: String, max: Int, args: List<ScriptValue>) =
        require(args.size <= max) { "$name operation requires at most $max parameters found ${args.size}" }
}
