package app.vpn

/** What the VPN manager holds of the running VPN service (DtVpnService). */
interface VpnServiceCallbacks
