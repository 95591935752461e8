/*
 * Reports Health Connect availability and granted permissions as flags. The SDK status of the
 * named provider package sets "available" (status 3) and "install" (status 2). Granted permissions
 * are queried only when available, and an empty set is checked otherwise. "read" needs any of
 * plugin.reads, "full" all of them, and "write" all of plugin.writes.
 */
package app.health

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.StepsRecord

import com.getcapacitor.JSObject
import com.ixrodor.game.HealthPlugin

internal class AvailabilityChecker(private val plugin: HealthPlugin) {
  suspend fun check(): JSObject {
    val context = plugin.getContext()

    val state = HealthConnectClient.getSdkStatus(context, "com.google.android.apps.healthdata")
    val available = state == 3
    val granted = if (!available) emptySet() else plugin.client.permissionController.getGrantedPermissions()
    val result = JSObject()
    result.put("available", available)
    result.put("install", state == 2)
    result.put("steps", HealthPermission.getReadPermission(StepsRecord::class) in granted)
    result.put("read", granted.intersect(plugin.reads).isNotEmpty())
    result.put("full", granted.containsAll(plugin.reads))
    result.put("write", granted.containsAll(plugin.writes))
    return result
  }
}
