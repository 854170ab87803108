/*
 * Stand-in for the Network plugin. The real one captures the app's traffic on the device; this one
 * reads captured transactions from a JSON array whose fields are named as NetworkTransaction's.
 */
package ge.devtool.app.stubs

import ge.devtool.app.NetworkLogStore
import ge.devtool.app.model.NetworkTransaction
import java.io.File
import kotlinx.serialization.json.Json

object NetworkPlugin {
    private val json = Json { ignoreUnknownKeys = true }

    fun load(file: File) {
        json.decodeFromString<List<NetworkTransaction>>(file.readText()).forEach(NetworkLogStore::add)
    }
}
