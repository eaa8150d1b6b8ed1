package W3

import com.google.android.gms.internal.measurement.t_2

/** A scope of the script engine: n evaluates the arguments of the calls made in it. */
class u_2(@JvmField val n: t_2)
