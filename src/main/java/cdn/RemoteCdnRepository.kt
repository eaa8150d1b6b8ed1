/*
 * Fetches the named app's CDN entries from the backend, parsed as stored ones are.
 */
package cdn

import api.BackendClient

class RemoteCdnRepository(private val backend: BackendClient) {
    fun getCdns(name: String) = LocalCdnRepository.parseCdns(backend.get("cdns", "app" to name).getJSONArray("content"))
}
