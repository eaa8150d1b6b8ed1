package mapping

import message.MessageType

/** Turns a broadcast's key back into its MessageType. */
open class StateMessageMapper {
    companion object {
        /** A key outside the enum gives MSG_UNKNOWN, which no receiver acts on. */
        @JvmStatic
        fun fromValue(value: Int): MessageType =
            MessageType.entries.getOrElse(value) { MessageType.MSG_UNKNOWN }
    }
}
