package bridge

import android.content.Context
import java.lang.reflect.Method

/** The DNSTT client module's entry points, found by reflection (stubs/dnstt stands in for it here). */
object ProcessHooks {
    private val module = Class.forName("dnstt.DnsttClient")
    val callbackInterface: Class<*> = Class.forName("dnstt.DnsttClient\$Callback")
    val startMethod: Method = module.getMethod("start", Context::class.java, String::class.java, callbackInterface)
    val stopMethod: Method = module.getMethod("stop")
}
