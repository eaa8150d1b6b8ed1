package device

import android.content.Context
import android.provider.Settings

object DeviceIdHelper {
    /** The device's stable id (ANDROID_ID), as the backend knows the device. */
    @JvmStatic
    fun getDeviceId(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
}
