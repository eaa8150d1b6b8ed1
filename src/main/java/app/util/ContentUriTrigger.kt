package app.util

import android.net.Uri

class ContentUriTrigger(@JvmField val a: Uri, @JvmField val b: Boolean) {

    /**
     * Two triggers are equal only when both the Uri and the flag match. hashCode mixes the same
     * two fields, so it agrees with equals.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ContentUriTrigger

        if (a != other.a) return false
        return b == other.b
    }

    override fun hashCode(): Int {
        var result = a.hashCode()
        result = 31 * result + b.hashCode()
        return result
    }
}
