/*
 * Asks the backend for the categories under the given app name and parses the response's content
 * array.
 */
package category

import api.BackendClient

class RemoteCategoryRepository(private val backend: BackendClient) {
    fun getCategories(name: String) =
        LocalCategoryRepository.parseCategories(backend.get("categories", "app" to name).getJSONArray("content"))
}
