/*
 * Bridges web calls to Health Connect and to the Wear OS data and message APIs. Most plugin
 * methods go through run, which launches on a main-thread supervisor scope, resolves with the
 * block's result and rejects on any exception. Methods that start an activity use runOnMain
 * instead and answer in an activity callback. load registers the listeners, and handleOnDestroy
 * removes them and cancels pending work. Changed data items under /iv/event/ raise "pending" until
 * ack deletes them, and messages on /iv/live are forwarded as "live".
 */
package com.ixrodor.game

import android.content.Intent
import androidx.activity.result.ActivityResult
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import com.google.android.gms.wearable.DataClient
import com.google.android.gms.wearable.DataEvent
import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.MessageClient
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import org.json.JSONObject
import java.nio.charset.Charset
import java.time.Instant
import java.time.ZoneOffset
import kotlin.reflect.KClass

@CapacitorPlugin(name = "IronHealth")
class HealthPlugin : Plugin(), DataClient.OnDataChangedListener, MessageClient.OnMessageReceivedListener {

    /**
     * SupervisorJob keeps one failing call from cancelling the others. Dispatchers.Main lets
     * blocks resolve calls and touch the UI directly.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    val watchFile = "Iron-Vice-Wear.apk"

    /**
     * Evaluated on every access, with the provider package passed along. No client is cached.
     */
    val client: HealthConnectClient
        get() = HealthConnectClient.getOrCreate(context, "com.google.android.apps.healthdata")

    /**
     * Like client, these getters fetch a fresh client on each use.
     */
    val data: DataClient get() = Wearable.getDataClient(context)
    val messages: MessageClient get() = Wearable.getMessageClient(context)

    /**
     * These four types drive both the read loop and the read permission set.
     */
    val types: Set<KClass<out Record>> = setOf(StepsRecord::class, DistanceRecord::class,
        ExerciseSessionRecord::class, HeartRateRecord::class)
    /**
     * reads holds one read permission per type, while writes only covers sessions and distance.
     */
    val reads = types.map { HealthPermission.getReadPermission(it) }.toSet()
    val writes = setOf(
        HealthPermission.getWritePermission(ExerciseSessionRecord::class),
        HealthPermission.getWritePermission(DistanceRecord::class)
    )

    /**
     * A null result resolves with no data. A CancellationException is also an Exception, so a
     * cancelled block rejects its call.
     */
    private fun run(call: PluginCall, block: suspend () -> JSObject?) {
        scope.launch {
            try {
                val result = block()
                if (result != null) call.resolve(result) else call.resolve()
            } catch (e: Exception) {
                call.reject("Health Connect unavailable", null, e)
            }
        }
    }

    private fun runOnMain(call: PluginCall, block: () -> Unit) {
        activity.runOnUiThread { try { block() } catch (e: Exception) {
            call.reject("Health Connect unavailable", null, e)
        } }
    }

    @PluginMethod
    fun status(call: PluginCall) = run(call) {
        // "read" is true only if all four read permissions are granted, not just some of them.
        val granted = client.permissionController.getGrantedPermissions()
        JSObject().put("read", granted.containsAll(reads)).put("write", granted.containsAll(writes))
    }

    @PluginMethod
    fun read(call: PluginCall) = run(call) {
        val granted = client.permissionController.getGrantedPermissions()
        // Without "since", the filter starts at epoch 0, so all stored records are read.
        val filter = TimeRangeFilter.after(Instant.ofEpochMilli(call.getLong("since", 0L) ?: 0L))
        val payload = JSObject()
        // Keys are class simple names such as "StepsRecord", each holding record ids. A type
        // without permission still gets an empty array.
        types.forEach { type ->
            val list = JSArray()
            @Suppress("UNCHECKED_CAST")
            records(type as KClass<Record>, filter, granted) { record -> list.put(record.metadata.id) }
            payload.put(type.simpleName ?: "Unknown", list)
        }
        JSObject().put("payload", payload)
    }

    suspend fun <T : Record> records(type: KClass<T>, filter: TimeRangeFilter, granted: Set<String>, event: (T) -> Unit) {
        val permission = HealthPermission.getReadPermission(type)
        // A missing permission makes this return silently rather than throw.
        if (!granted.contains(permission)) return
        var request = client.readRecords(ReadRecordsRequest(type, filter, pageToken = null))
        do {
            // Records written by this app's own package are skipped.
            request.records.forEach { record ->
                if (record.metadata.dataOrigin.packageName == context.packageName) return@forEach
                // only actively or automatically recorded data
                if (record.metadata.recordingMethod == 1 ||
                    record.metadata.recordingMethod == 2
                ) event(record)
            }
            // Pages are fetched until no page token remains, and each page's records are filtered
            // before the next request.
            if (request.pageToken == null) break
            request = client.readRecords(ReadRecordsRequest(type, filter, pageToken = request.pageToken))
        } while (true)
    }

    @PluginMethod
    fun publish(call: PluginCall) = run(call) {
        // value must be JSON with "id" as the target node id and "payload" as text. A missing
        // value parses as an empty string and the call is rejected.
        JSONObject(call.getString("value") ?: "").let { message ->
            messages.sendMessage(message.getString("id"), "/iv/live", message.getString("payload").toByteArray()).await()
        }
        null
    }

    @PluginMethod
    fun command(call: PluginCall) = run(call) {
        JSONObject(call.getString("value") ?: "").let { message ->
            Wearable.getNodeClient(context).connectedNodes.await().firstOrNull { it.isNearby }?.id?.let {
                messages.sendMessage(it, message.getString("topic"), message.getString("payload").toByteArray()).await()
            }
        }
        null
    }

    @PluginMethod
    fun ack(call: PluginCall) = run(call) {
        // Deletes every data item whose path starts with the prefix, which defaults to the
        // /iv/event/ path that triggers "pending".
        val path = call.getString("path") ?: "/iv/event/"
        data.dataItems.await().use { items ->
            items.forEach {
                if (it.uri.path?.startsWith(path) == true) {
                    data.deleteDataItems(it.uri).await()
                }
            }
        }
        null
    }

    @PluginMethod
    fun authorize(call: PluginCall) = runOnMain(call) {
        val contract = PermissionController.createRequestPermissionResultContract("com.google.android.apps.healthdata")
        // The write flag selects the write set, and anything else selects the read set.
        val set = if (call.getBoolean("write", false) == true) writes else reads
        if (set.isEmpty()) throw IllegalArgumentException("At least one permission is required!")
        set.forEach {
            if (!it.startsWith("android.permission.health.")) throw IllegalArgumentException("Unsupported health connect permission")
        }
        val intent = contract.createIntent(context, set)
        // The callback is looked up by the name "authorized", so renaming that method breaks the
        // reply.
        startActivityForResult(call, intent, "authorized")
    }

    @ActivityCallback
    private fun authorized(call: PluginCall, result: ActivityResult) = status(call)

    @PluginMethod
    fun exportWorkout(call: PluginCall) = run(call) {
        val request = JSONObject(call.getString("value") ?: "")
        // The offset defaults to "Z" (UTC) and accepts forms like "+02:00". One offset is used for
        // both start and end.
        val offset = ZoneOffset.of(request.optString("offset", "Z"))
        val session = ExerciseSessionRecord(
            startTime = Instant.ofEpochMilli(request.getLong("start")),
            startZoneOffset = offset,
            endTime = Instant.ofEpochMilli(request.getLong("end")),
            endZoneOffset = offset,
            metadata = Metadata.manualEntry(),
            exerciseType = request.getInt("type"),
            title = request.optString("title")
        )
        client.insertRecords(listOf(session))
        // The reply echoes the inserted session's exercise type.
        JSObject().put("type", "ExerciseSessionRecord").put("value", session.exerciseType)
    }

    @ActivityCallback
    private fun watchDestination(call: PluginCall, result: ActivityResult) {
        run(call) {
            // If the chooser is cancelled, no target URI comes back, nothing is copied and the
            // call resolves empty.
            result.data?.data?.let { target ->
                context.assets.open(watchFile).use { asset ->
                    context.contentResolver.openOutputStream(target)?.use { stream -> asset.copyTo(stream) }
                }
            }
            null
        }
    }

    @PluginMethod
    fun saveWatchApk(call: PluginCall) = runOnMain(call) {
        // The bundled file is looked for among the root asset names before the save chooser is
        // opened.
        if (context.assets.list("")?.contains(watchFile) == true) {
            val chooser = Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("application/vnd.android.package-archive")
                .putExtra(Intent.EXTRA_TITLE, watchFile)
            // The string must match the watchDestination callback's name.
            startActivityForResult(call, chooser, "watchDestination")
        } else {
            call.reject("Watch APK missing", "NO_WATCH_APK", null as Exception?)
        }
    }

    @PluginMethod
    fun settings(call: PluginCall) = run(call) {
        // Settings go under the key "value" at the fixed path /iv/settings, with urgent delivery.
        val request = PutDataMapRequest.create("/iv/settings").setUrgent()
        request.dataMap.putString("value", call.getString("value") ?: "")
        data.putDataItem(request.asPutDataRequest()).await()
        null
    }

    @PluginMethod
    fun watch(call: PluginCall) = run(call) {
        val nodes = Wearable.getNodeClient(context).connectedNodes.await()
        // "connected" is true if any connected node is nearby.
        JSObject().put("connected", nodes.any { it.isNearby })
    }

    override fun handleOnDestroy() {
        data.removeListener(this)
        messages.removeListener(this)
        // Cancelling stops in-flight run blocks at their next suspension point.
        scope.cancel()
    }

    override fun load() {
        messages.addListener(this)
        data.addListener(this)
    }

    override fun onDataChanged(events: DataEventBuffer) {
        // However many items changed, a single empty "pending" event fires. Deletions never
        // trigger it.
        events.any {
            it.type == DataEvent.TYPE_CHANGED &&
                it.dataItem.uri.path?.startsWith("/iv/event/") == true
        }.takeIf { it }?.let { notifyListeners("pending", JSObject()) }
    }

    override fun onMessageReceived(event: MessageEvent) {
        // Bytes are decoded as UTF-8 and parsed as a JSON object. Messages on other paths are
        // ignored.
        if (event.path == "/iv/live") notifyListeners("live", JSObject(String(event.data, Charset.forName("UTF-8"))))
    }
}
