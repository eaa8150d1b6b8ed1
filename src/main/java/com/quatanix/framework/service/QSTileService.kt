package com.quatanix.framework.service

import android.content.IntentFilter
import android.service.quicksettings.TileService
import androidx.core.content.ContextCompat
import app.vpn.VpnStateReceiver
import message.MessageType

/** The quick-settings tile: while shown, it follows the VPN's state (active or inactive). */
class QSTileService : TileService() {
    @JvmField
    var state = "DISCONNECTED"
    private var receiver: VpnStateReceiver? = null

    override fun onStartListening() {
        receiver = VpnStateReceiver(this).also {
            ContextCompat.registerReceiver(this, it, IntentFilter("DT_ACTION_SERVICE"), ContextCompat.RECEIVER_NOT_EXPORTED)
        }
        MessageType.MSG_STATE_REQUEST.send(this)
    }

    override fun onStopListening() {
        receiver?.let { unregisterReceiver(it) }
        receiver = null
    }

    /** Shows the tile as Tile.STATE_INACTIVE (1) or STATE_ACTIVE (2). */
    fun updateTile(state: Int) {
        qsTile?.let {
            it.state = state
            it.updateTile()
        }
    }
}
