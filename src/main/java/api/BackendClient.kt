/*
 * URLs are built by plain concatenation of baseUrl and the path, so baseUrl must already end with
 * the separator the path needs, as DeviceApi's "devices" shows. get and post each open a
 * connection and pass it to answer, which reads the body as one JSON object and disconnects
 * whether or not that succeeds.
 */
package api

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/** GETs and POSTs JSON to the app's backend at baseUrl (the backend_url setting). */
class BackendClient(private val baseUrl: String) {
    fun get(path: String, vararg query: Pair<String, String>): JSONObject {
        // Only the values are URL-encoded. With no pairs, the URL ends in a bare '?'.
        val params = query.joinToString("&") { (key, value) -> key + "=" + URLEncoder.encode(value, "UTF-8") }
        return answer(path, URL("$baseUrl$path?$params").openConnection() as HttpURLConnection)
    }

    fun post(path: String, body: JSONObject): JSONObject {
        val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        return answer(path, connection)
    }

    private fun answer(path: String, connection: HttpURLConnection): JSONObject {
        try {
            // Any status other than 200 throws IOException, even another 2xx code.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("$path: HTTP ${connection.responseCode}")
            }
            return JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
        } finally {
            connection.disconnect()
        }
    }
}
