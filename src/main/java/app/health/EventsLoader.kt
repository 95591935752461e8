/*
 * Collects wearable data items whose path starts with "/iv/event/", parsing each payload as UTF-8
 * JSON and adding its "uri". It also reports whether any wearable node is connected. The item
 * buffer is released in finally, so it is freed even when a payload fails to parse.
 */
package app.health

import com.getcapacitor.JSObject
import com.google.android.gms.wearable.Wearable
import com.ixrodor.game.HealthPlugin

import kotlinx.coroutines.tasks.await

import org.json.JSONArray
import org.json.JSONObject

internal class EventsLoader(private val plugin: HealthPlugin) {
  suspend fun load(): JSObject {
    val context = plugin.getContext()
    val nodes = Wearable.getNodeClient(context).connectedNodes.await()
    val events = JSONArray()
    val items = plugin.data.dataItems.await()
    try {
      items.forEach { item ->
        val path = item.uri.path ?: return@forEach
        if (!path.startsWith("/iv/event/")) return@forEach
        events.put(JSONObject(item.data!!.toString(Charsets.UTF_8)).put("uri", item.uri.toString()))
      }
    } finally {
      items.release()
    }

    val result = JSObject()
    result.put("events", events)
    result.put("connected", nodes.isNotEmpty())
    return result
  }
}
