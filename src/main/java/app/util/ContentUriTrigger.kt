/*
 * Pairs a content Uri with a flag for whether changes under its descendants also count; equality
 * and hashing use both fields, so the same Uri with a different flag is a distinct trigger.
 */
package app.util

import android.net.Uri

class ContentUriTrigger(@JvmField val uri: Uri, @JvmField val isTriggeredForDescendants: Boolean) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ContentUriTrigger

        if (uri != other.uri) return false
        return isTriggeredForDescendants == other.isTriggeredForDescendants
    }

    override fun hashCode(): Int {
        var result = uri.hashCode()
        result = 31 * result + isTriggeredForDescendants.hashCode()
        return result
    }
}
