package net

import java.net.InetAddress

/** An address (or host name) with a prefix length; family is the address family the caller means (2, AF_INET). */
class IpPrefix(val length: Int, address: String, family: Int) {
    val address: InetAddress = InetAddress.getByName(address)
}
