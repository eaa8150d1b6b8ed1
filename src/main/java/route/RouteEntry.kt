package route

import net.IpPrefix
import java.math.BigInteger
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress

/**
 * A network to include in or exclude from the tunnel. Host bits are masked (192.168.0.1/16 is
 * 192.168.0.0/16); entries order by first address, then the smaller range first, and are equal when
 * both match.
 */
class RouteEntry(first: BigInteger?, val depth: Int, @JvmField val included: Boolean, val ipv4: Boolean) : Comparable<RouteEntry> {
    /** The prefix length, as TypedHolder's route ranges name it. */
    @JvmField val prefixLength = depth

    private val size = BigInteger.ONE.shiftLeft((if (ipv4) 32 else 128) - depth)
    private val first = first!!.andNot(size - BigInteger.ONE)

    constructor(prefix: IpPrefix, included: Boolean) :
        this(BigInteger(1, prefix.address.address), prefix.length, included, prefix.address is Inet4Address)

    /** A single IPv6 host, excluded. */
    constructor(address: Inet6Address) : this(BigInteger(1, address.address), 128, false, false)

    fun firstAddress(): BigInteger? = first

    fun lastAddress(): BigInteger? = first + size - BigInteger.ONE

    /** The two halves of this range, one bit longer each. */
    fun split() = arrayOf(RouteEntry(first, depth + 1, included, ipv4), RouteEntry(first + size.shiftRight(1), depth + 1, included, ipv4))

    fun address(): String {
        val n = if (ipv4) 4 else 16
        return InetAddress.getByAddress(ByteArray(n) { first.shiftRight(8 * (n - 1 - it)).toByte() }).hostAddress!!
    }

    override fun toString() = "${address()}/$depth"

    override fun compareTo(other: RouteEntry): Int =
        first.compareTo(other.first).takeIf { it != 0 } ?: other.depth.compareTo(depth)

    override fun equals(other: Any?) = other is RouteEntry && compareTo(other) == 0

    override fun hashCode() = first.hashCode() * 31 + depth
}
