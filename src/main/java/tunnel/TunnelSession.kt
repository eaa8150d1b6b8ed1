package tunnel

import android.os.ParcelFileDescriptor
import com.velrifen.service.DtVpnService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** One running tunnel: the TUN descriptor, the tun2socks process and the coroutines that serve them. */
class TunnelSession(
    val service: DtVpnService,
    tun: ParcelFileDescriptor,
    socksAddress: String,
    udpgwAddress: String?,
    dnsGateway: String?,
    dnsForwarding: Boolean,
) {
    @Volatile var running = true
    var process: Process? = null
    var tunFd: ParcelFileDescriptor? = tun
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    var errorCallback: ((String) -> Unit)? = null
}
