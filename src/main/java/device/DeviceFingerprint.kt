package device

import android.content.Context
import android.provider.Settings

object DeviceFingerprint {
    /** The device's stable id (ANDROID_ID), under which the backend knows the device. */
    @JvmStatic
    fun of(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
}
