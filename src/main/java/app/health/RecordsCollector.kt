/*
 * Gathers step and distance samples and exercise sessions from Health Connect, along with a
 * changes token and type mask that the caller sends back on the next call. collect() first finds
 * which of plugin.types are readable. With a matching stored token, it walks the change pages to
 * pull the read start back to a day before the earliest change from another app; otherwise it
 * takes a fresh token and starts at "since". It then reads over one time range, and loadSummaries
 * turns the sessions into workout objects with heart-rate figures. The arrays are never cleared,
 * so a second collect() on the same instance appends to them.
 */
package app.health

import androidx.health.connect.client.changes.UpsertionChange
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.IntervalRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.ChangesTokenRequest
import androidx.health.connect.client.time.TimeRangeFilter

import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import com.ixrodor.game.HealthPlugin

import java.time.Instant

import kotlin.math.max
import kotlin.math.min
import kotlin.reflect.KClass

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class RecordsCollector(
  private val plugin: HealthPlugin,
  private val call: PluginCall,
) {
  /**
   * Permission strings granted when collect() runs, also handed to every plugin.records call.
   */
  private lateinit var grantedTypes: Set<String>
  private lateinit var permissionList: Set<KClass<out Record>>
  private var sinceMillis = 0L
  private var nowMillis = 0L
  private var startMillis = 0L
  /**
   * Comma-and-space joined simple names of the readable types, e.g. "StepsRecord, DistanceRecord",
   * used to tell whether a stored token still matches.
   */
  private var mask = ""
  private val samples = JSONArray()
  private val workouts = JSONArray()
  private val sessions = ArrayList<ExerciseSessionRecord>()
  private var token = ""
  suspend fun collect(): JSObject {
    val client = plugin.client
    grantedTypes = client.permissionController.getGrantedPermissions()
    permissionList = plugin.types.filter { HealthPermission.getReadPermission(it) in grantedTypes }.toSet()

    // Throws IllegalArgumentException with this message when no type in plugin.types has its read
    // permission granted.
    val permissions = requireNotNull(permissionList.takeIf { it.isNotEmpty() }) {
      "Reconnect Health Connect to grant read access."
    }
    // JSONObject.getLong throws if "since" is missing or not numeric.
    sinceMillis = call.data.getLong("since")
    nowMillis = System.currentTimeMillis()
    mask = permissions.joinToString { it.simpleName.orEmpty() }
    // A stored token is only reused while the set of readable types is unchanged.
    token =
      if (call.getString("mask", null) == mask) {
        call.getString("token", null) ?: ""
      } else {
        ""
      }

    // The default lookback is one day: now minus 86,400,000 ms.
    startMillis = nowMillis - 86_400_000L

    if (token.isNotEmpty()) {
      var page = plugin.client.getChanges(token)
      while (true) {
        // An expired token is cleared so the fresh-token branch below runs and reading falls back
        // to "since".
        if (page.changesTokenExpired) {
          token = ""
          break
        }
        // Re-read from a day before the earliest change written by another app.
        page.changes.forEach { change ->
          val upsert = change as? UpsertionChange ?: return@forEach
          when (val record = upsert.record) {
            is StepsRecord -> {
              if (record.metadata.dataOrigin.packageName != plugin.getContext().packageName) {
                // Changes written by this app are ignored. For example, another app's record
                // starting at 10:00 lowers startMillis to 10:00 on the previous day, if that is
                // earlier.
                startMillis = min(startMillis, record.startTime.toEpochMilli() - 86_400_000L)
              }
            }
            is DistanceRecord -> {
              if (record.metadata.dataOrigin.packageName != plugin.getContext().packageName) {
                startMillis = min(startMillis, record.startTime.toEpochMilli() - 86_400_000L)
              }
            }
            is HeartRateRecord -> {
              if (record.metadata.dataOrigin.packageName != plugin.getContext().packageName) {
                startMillis = min(startMillis, record.startTime.toEpochMilli() - 86_400_000L)
              }
            }
            is ExerciseSessionRecord -> {
              if (record.metadata.dataOrigin.packageName != plugin.getContext().packageName) {
                startMillis = min(startMillis, record.startTime.toEpochMilli() - 86_400_000L)
              }
            }
          }
        }
        // The newest token is kept even on the last page, so the result always carries the latest
        // position.
        token = page.nextChangesToken
        if (!page.hasMore || token.isEmpty()) break
        page = plugin.client.getChanges(token)
      }
    }

    // Without a usable token, start a new one and read from the caller's start time.
    if (token.isEmpty()) {
      val intervals = plugin.client
      token = intervals.getChangesToken(ChangesTokenRequest(permissions))
      startMillis = sinceMillis
    }
    // The start is never before "since" and is capped at now minus 1 ms, so start stays before
    // end. For example, with since 1000 and startMillis 500 the start is 1000, and a "since" in
    // the future becomes now-1.
    val range = TimeRangeFilter.between(
      Instant.ofEpochMilli(max(sinceMillis, startMillis).coerceAtMost(nowMillis - 1L)),
      Instant.ofEpochMilli(nowMillis),
    )
    // Each record becomes {start, end, source} with its "steps" count or its "meters".
    plugin.records(StepsRecord::class, range, grantedTypes) { record ->
      samples.put(intervalToJson(record, record.startTime, record.endTime).put("steps", record.count))
    }
    plugin.records(DistanceRecord::class, range, grantedTypes) { record ->
      samples.put(intervalToJson(record, record.startTime, record.endTime).put("meters", record.distance.inMeters))
    }
    // Sessions are buffered because their heart-rate summaries need a second read.
    plugin.records(ExerciseSessionRecord::class, range, grantedTypes) { record ->
      sessions.add(record)
    }
    // Must run after the session read above has filled sessions.
    loadSummaries(range)
    val result = JSObject()
    result.put("samples", samples)
    result.put("workouts", workouts)
    result.put("token", token)
    result.put("mask", mask)
    return result
  }

  companion object {
    @JvmStatic
    @Throws(JSONException::class)
    fun intervalToJson(record: IntervalRecord, start: Instant, end: Instant) =
      JSONObject()
        .put("start", start.toEpochMilli())
        .put("end", end.toEpochMilli())
        .put("source", record.metadata.dataOrigin.packageName)
  }

  private suspend fun loadSummaries(range: TimeRangeFilter) {
    // Heart-rate samples grouped by the package that wrote them, so each session only sees its own
    // app's readings.
    val beats = LinkedHashMap<String, MutableList<HeartRateRecord.Sample>>()
    // Heart rate is read only when there are sessions to summarise.
    if (sessions.isNotEmpty()) {
      plugin.records(HeartRateRecord::class, range, grantedTypes) { record ->
        beats.getOrPut(record.metadata.dataOrigin.packageName) { ArrayList() }.addAll(record.samples)
      }
    }
    sessions.forEach { session ->
      val start = session.startTime
      val end = session.endTime
      workouts.put(intervalToJson(session, start, end).apply {
        // Running and treadmill map to "Run", and any type not listed becomes "Workout".
        val kind = when (session.exerciseType) {
          ExerciseSessionRecord.EXERCISE_TYPE_RUNNING,
          ExerciseSessionRecord.EXERCISE_TYPE_RUNNING_TREADMILL -> "Run"
          ExerciseSessionRecord.EXERCISE_TYPE_WALKING -> "Walk"
          ExerciseSessionRecord.EXERCISE_TYPE_STRENGTH_TRAINING -> "Strength"
          ExerciseSessionRecord.EXERCISE_TYPE_BIKING -> "Cycling"
          else -> "Workout"
        }
        put("kind", kind).put("id", "hc-${session.metadata.id}").apply {
          // Samples count when their time falls in [start, end), so a sample exactly at end is
          // excluded.
          val values = (beats[session.metadata.dataOrigin.packageName] ?: emptyList())
            .filter { sample -> sample.time >= start && sample.time < end }
            .map { sample -> sample.beatsPerMinute }
          if (values.isNotEmpty()) {
            // The average is truncated: 70 and 71 give 70.5, which becomes 70. When no sample
            // matches, "avg" and "peak" are left out.
            put("avg", values.average().toInt())
            put("peak", values.max())
          }
        }
      })
    }
  }

}
