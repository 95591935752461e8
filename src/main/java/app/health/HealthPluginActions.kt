/*
 * Runs one of several health actions chosen by the kind number given at construction. Kind 0 sends
 * the call data to the first connected node. Kind 1 writes exercise records through the plugin's
 * client. Kind 2 puts the call data at the "/iv/goals" path. Any other kind hands the call to
 * ManageDataItems. Kinds 0 and 2 each build a request, give it to an API client, then pass it to
 * B1_2.a.
 */
package app.health

import android.net.Uri
import android.os.Bundle
import android.text.TextUtils

import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord

import com.getcapacitor.D_2
import com.google.android.gms.internal.measurement.B1_2
import com.ixrodor.game.HealthPlugin

import e0.G_2
import e0.z_2

import java.time.Instant

import p1.C_2

import u1.f0_2
import u1.h0_2
import u1.l0_2
import u1.n0_2
import u1.s_2

class HealthPluginActions(private val kind: Int, private val call: D_2, private val plugin: HealthPlugin) {

    /**
     * Kinds 0 to 2 return a newly built v_2, while other kinds return whatever the wrapped
     * ManageDataItems run yields.
     */
    suspend fun run(): Any? {
        return when (kind) {
            0 -> {
                // Sends the call's data as a message to the first connected watch.
                val nodeClient =
                    l0_2(
                        plugin.context,
                        t1.j_2.a,
                        t1.i_2.a,
                        W0.d.c,
                    ).h
                val nodesRequest = u1.m_2(nodeClient, 1)
                nodeClient.a(nodesRequest)
                val nodes = B1_2.a(Z0.m_2.k(nodesRequest, p1.D_2(23))) as List<*>
                // Only the first node in the list is used, and an empty list ends the call with
                // the exception message below.
                val node =
                    nodes.firstOrNull() as n0_2?
                        ?: throw IllegalStateException("Connect a Wear OS watch and open Forgeline on it.")
                // The payload is the JSON text of the whole call data, encoded as UTF-8 bytes.
                val bytes = call.e.toString().toByteArray()
                val messageClient = (plugin.messages as h0_2).h
                val message = f0_2(messageClient, node.k, bytes)
                messageClient.a(message)
                B1_2.a(Z0.m_2.k(message, C_2(23)))
                com.getcapacitor.v_2()
            }

            1 -> {
                val data = call.e
                val start = Instant.ofEpochMilli(data.getLong("start"))
                val end = Instant.ofEpochMilli(data.getLong("end"))
                // The id is required, and the distance record reuses it with a suffix, so an id of
                // "w42" yields the ids "w42" and "w42-distance".
                val id = requireNotNull(data.getString("id"))
                // Any other kind string, or none at all, is written as an other workout.
                val type =
                    when (data.getString("kind")) {
                        "Run" -> ExerciseSessionRecord.EXERCISE_TYPE_RUNNING
                        "Walk" -> ExerciseSessionRecord.EXERCISE_TYPE_WALKING
                        "Strength" -> ExerciseSessionRecord.EXERCISE_TYPE_STRENGTH_TRAINING
                        else -> ExerciseSessionRecord.EXERCISE_TYPE_OTHER_WORKOUT
                    }
                // Recording device: type 1 for a watch source, type 2 otherwise.
                val metadata = f0.b_2(
                    if (data.optString("source") == "Wear OS") 1 else 2,
                    null,
                    null,
                )
                // The session always; a distance record over the same span when meters were given.
                val records = mutableListOf<G_2>(
                    ExerciseSessionRecord(
                        start,
                        null,
                        end,
                        null,
                        J1.d.k(metadata, id),
                        type,
                        null,
                        null,
                        emptyList(),
                        emptyList(),
                        z_2(),
                        null,
                    ),
                )
                // A missing, zero or negative "meters" value leaves a list holding only the
                // session, so 0.0 writes one record and 5000.0 writes two.
                if (data.optDouble("meters", 0.0) > 0.0) {
                    records.add(
                        DistanceRecord(
                            start,
                            null,
                            end,
                            null,
                            J1.d.n(data.getDouble("meters")),
                            J1.d.k(metadata, id + "-distance"),
                        ),
                    )
                }
                // The session and any distance record go to the client together in a single call.
                plugin.client.v(records)
                com.getcapacitor.v_2()
            }

            2 -> {
                // This is the same JSON-text payload that kind 0 sends, here stored at a fixed
                // path rather than sent to a node.
                val body = call.e.toString().toByteArray()
                val dataClient = plugin.data
                if (TextUtils.isEmpty("/iv/goals")) {
                    throw IllegalArgumentException("An empty path was supplied.")
                }
                // The URI uses the "wear" scheme with the path "/iv/goals", so each run targets
                // the same item.
                val uri = Uri.Builder().scheme("wear").path("/iv/goals").build()
                Z0.m_2.h("uri must not be null", uri)
                val request =
                    t1.h_2(
                        uri,
                        Bundle(),
                        null,
                        t1.h_2.o,
                    ).apply {
                        // The body and n are set on the request after construction, before it is
                        // handed to the API client.
                        m = body
                        n = 0L
                    }
                val apiClient = (dataClient as s_2).h
                val put = u1.l_2(apiClient, request)
                apiClient.a(put)
                B1_2.a(Z0.m_2.k(put, C_2(22)))
                com.getcapacitor.v_2()
            }

            else -> o2.v_2.q(w2.d.m) { ManageDataItems(call, plugin).run() }
        }
    }
}
