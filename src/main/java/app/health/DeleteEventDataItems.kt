/*
 * Deletes the items named by the call's "uris" array one at a time, in array order, by building a
 * request on the API client taken from the plugin's data client and passing it on.
 */
package app.health

import android.net.Uri

import com.getcapacitor.D_2
import com.google.android.gms.internal.measurement.B1_2
import com.ixrodor.game.HealthPlugin

import u1.n_2
import u1.s_2

/** Deletes every listed data item whose path lies under the event path. */
class DeleteEventDataItems(private val call: D_2, private val plugin: HealthPlugin) {

    suspend fun run(): com.getcapacitor.v_2 {
        val uris = call.e.getJSONArray("uris")
        for (i in 0 until uris.length()) {
            val uri = Uri.parse(uris.getString(i))
            val path = uri.path
            // URIs without a path, or whose path does not pass the test against "/iv/event/", are
            // skipped silently instead of failing the whole call.
            if (path == null || !n2.i_2.L(path, "/iv/event/")) continue
            val dataClient = plugin.data as s_2
            val apiClient = dataClient.h
            val request = n_2(apiClient, uri, 0)
            apiClient.a(request)
            B1_2.a(Z0.m_2.k(request, p1.D_2(21)))
        }
        // The result is built fresh, so callers cannot tell how many URIs were skipped.
        return com.getcapacitor.v_2()
    }
}
