/*
 * Resolves the call with dataSource's result, and any exception instead rejects it with its
 * message or a generic retry hint.
 */
package app.health

import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall

internal class ResultReporter(
  private val call: PluginCall,
  private val dataSource: suspend () -> JSObject,
) {
  suspend fun report() {
    try {
      call.resolve(dataSource())
    } catch (error: Exception) {
      call.reject(error.message ?: "Check health access and retry.", null, error)
    }
  }
}
