package routing

import route.RouteEntry

/** The routes the VPN service collects while it builds the TUN interface. */
class RouteTable(capacity: Int) {
    val entries = ArrayList<RouteEntry>(capacity)
}
