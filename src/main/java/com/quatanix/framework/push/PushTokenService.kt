package com.quatanix.framework.push

import com.google.firebase.messaging.FirebaseMessagingService
import state.AppState

/** Receives the push token from Firebase Cloud Messaging and keeps it where FcmTokenSyncWorker reads it. */
class PushTokenService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        AppState.params["token"] = token
    }
}
