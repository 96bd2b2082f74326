/*
 * Keeps one lazily created "local" data source. Data queries look up the request's "key" query
 * parameter in an in-memory map of JSON objects and return the match in a one-element array. State
 * queries always return an empty array.
 */
package app.callnumber

import android.net.Uri
import app.data.DataSource
import org.json.JSONArray
import org.json.JSONObject
import java.util.HashMap

class LocalDataSource private constructor(): DataSource("local") {
    private val cache = HashMap<String, JSONObject>()

    override fun queryState(request: Uri): JSONArray {
        return JSONArray()
    }

    @Throws(DataSource.DataSourceException::class)
    override fun queryData(request: Uri): JSONArray {
        val key = request.getQueryParameter("key")
        val json = synchronized(this) { cache[key] }
        if (json == null) {
            // A key with no entry in the map ends the query here with status 404.
            throw DataSource.DataSourceException(404, "key[$key] not found!")
        }
        return JSONArray()
                .put(json)
    }

    private companion object {
        private val instanceHolder = lazy {
            LocalDataSource()
        }

        @JvmStatic
        fun getInstance(): LocalDataSource {
            return instanceHolder.value
        }
    }
}
