package N2

import com.google.android.gms.internal.measurement.n_2

/** The script engine's checks of an operation's argument count. */
object g_2 {
    @JvmStatic
    fun A(name: String, min: Int, args: List<n_2>) =
        require(args.size >= min) { "$name operation requires at least $min parameters found ${args.size}" }

    @JvmStatic
    fun B(name: String, max: Int, args: List<n_2>) =
        require(args.size <= max) { "$name operation requires at most $max parameters found ${args.size}" }
}
