package network

import com.google.android.gms.internal.measurement.I1_2
import iohelpers.StreamUtils
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** Kind 0: a GET of the URL whose answer is the body text; any status but 200 fails. */
class FetchTask(private val client: I1_2, kind: Int, private val url: String) {

    fun fetch(): Any {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.useCaches = client.l
            val status = connection.responseCode
            if (status != HttpURLConnection.HTTP_OK) {
                throw IOException("HTTP $status from $url")
            }
            return connection.inputStream.use { StreamUtils.readString(it) }
        } finally {
            connection.disconnect()
        }
    }
}
