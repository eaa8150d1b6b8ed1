package bridge

import hooks.ContextCallback
import messages.MessageHandler
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method

/** Implements the DNSTT module's callback: its text goes to the message handler, its states to the callback. */
class CallbackInvocationHandler(private val callback: ContextCallback, private val handler: MessageHandler) :
    InvocationHandler {
    override fun invoke(proxy: Any, method: Method, args: Array<out Any?>?): Any? {
        when (method.name) {
            "onMessage" -> handler.onMessage(args!![0] as String)
            "onStateChanged" -> callback.onStateChanged(args!![0] as Int)
        }
        return null
    }
}
