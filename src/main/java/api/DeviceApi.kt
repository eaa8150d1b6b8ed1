package api

import org.json.JSONObject

/** The backend's device area: registers this device for a user and keeps its push token. */
class DeviceApi(private val client: BackendClient) {
    fun registerDevice(request: DeviceRegistrationRequest) {
        client.post("devices", JSONObject().put("fingerprint", request.fingerprint)
            .put("userId", request.userId).put("deviceName", request.deviceName))
    }

    fun syncToken(fingerprint: String, userId: String, token: String) {
        client.post("devices/token", JSONObject().put("fingerprint", fingerprint)
            .put("userId", userId).put("token", token))
    }
}

class DeviceRegistrationRequest(val fingerprint: String, val userId: String, val deviceName: String)
