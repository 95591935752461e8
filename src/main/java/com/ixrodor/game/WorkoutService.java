/*
 * Runs a watch workout as a foreground service that keeps one session's counters (steps, meters,
 * heart rate, active effort) in public fields, which other code reaches through the static
 * instance. onStartCommand reads a JSON goal, applies it and launches a start coroutine. Control
 * messages on "/iv/control" go through handleAction to a control coroutine, or stop the service
 * early if it is not ready yet. statusText and pushState turn the fields into display text and
 * saved state. finishWorkout flushes the last segment, stores a summary through AppState and stops
 * the service; onDestroy then cancels the coroutine job and unregisters the listeners.
 */
package com.ixrodor.game;

import com.google.android.gms.wearable.MessageClient;

import com.google.android.gms.wearable.MessageEvent;


import state.AppState;
import state.ServiceClickHandler;
import Q.ControlCoroutine;
import Q.StartCoroutine;

import androidx.core.app.NotificationCompat;

import androidx.wear.ongoing.OngoingActivity;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;

import androidx.versionedparcelable.ParcelImpl;
import java.nio.charset.StandardCharsets;

import kotlin.Lazy;

import kotlin.LazyKt;

import kotlin.coroutines.CoroutineContext;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;

import kotlinx.coroutines.JobKt;








import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WorkoutService extends Service implements MessageClient.OnMessageReceivedListener {
  /**
   * Built with the object and cancelled in onDestroy, so coroutines launched on it end with the
   * service.
   */
  public final CoroutineScope scope = createScope();
  /**
   * Set in onCreate and cleared in onDestroy, so it is non-null only while a service is alive.
   */
  public static WorkoutService instance;
  /**
   * A new random id for each service object; pushState and the saved summary both carry it.
   */
  public final String sessionId = UUID.randomUUID().toString();
  public boolean ready = false;
  public final long startTime = System.currentTimeMillis();
  /**
   * Starts equal to startTime, and finishWorkout saves a summary only if something has moved it
   * later.
   */
  public long endTime = startTime;
  /**
   * Segments appended by recordSegment and saved as "parts" with the summary.
   */
  public final JSONArray parts = new JSONArray();
  public long segmentStart = startTime;
  public long steps = 0;
  public boolean stepsMode = false;
  public double meters = 0;
  public String kind = "Strength";
  public JSONObject goal = new JSONObject();
  public long goalStartTime = startTime;
  public long activeMillis = 0;
  public long lastPulseTime = 0;
  public int peakBpm = 0;
  public String statusLabel = "Starting…";
  public int bpmLimit;
  public boolean paused = false;
  public boolean setSaved = false;
  public boolean finished = false;
  /**
   * Step and meter totals at the last recordSegment call; the next segment stores the growth past
   * these values.
   */
  public long stepsMark = 0;
  public double metersMark = 0;
  public boolean hasEffort = false;

  // Job plus main dispatcher; a default job is added when the context carries none.
  private static CoroutineScope createScope() {
    CoroutineContext context = JobKt.Job(null).plus(Dispatchers.getMain());
    return CoroutineScopeKt.CoroutineScope(context);
  }

  /**
   * Adds a segment only when steps or meters grew since the marks, and stores deltas, not totals.
   * For example, with steps 1200, stepsMark 800 and meters unchanged, the segment gets steps 400
   * and meters 0. segmentStart is not changed here.
   */
  public final void recordSegment() throws JSONException {
    if (steps > stepsMark || meters > metersMark) {
      parts.put(new JSONObject()
        .put("start", segmentStart)
        .put("end", endTime)
        .put("steps", steps - stepsMark)
        .put("meters", meters - metersMark));
    }
    // The marks advance even when no segment was written, so growth is never counted twice.
    stepsMark = steps;
    metersMark = meters;
  }

  @Override
  public final IBinder onBind(Intent intent) {
    // Returning null means clients cannot bind, so the service runs only through start commands.
    return null;
  }

  @Override
  public final void onCreate() {
    super.onCreate();
    WorkoutService.instance = this;
    NotificationManager manager = getSystemService(NotificationManager.class);
    manager.createNotificationChannel(new NotificationChannel("workout", "Workouts", NotificationManager.IMPORTANCE_LOW));
    // One immutable intent that opens WatchActivity is used for both the notification tap and the
    // ongoing activity.
    PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, WatchActivity.class), PendingIntent.FLAG_IMMUTABLE);
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "workout");
    builder.setSmallIcon(android.R.drawable.ic_media_play);
    builder.setContentTitle("Iron Vice · Workout");
    builder.setContentText("Tap for controls");
    // The ongoing-event flag keeps the user from swiping the notification away while the workout
    // runs.
    builder.setOngoing(true);
    builder.setContentIntent(open);
    OngoingActivity ongoing = new OngoingActivity.Builder(this, 1, builder).setTouchIntent(open).build();
    // Attach the ongoing activity data to the notification extras.
    ongoing.apply(this);
    startForeground(1, builder.build());
    // Registers this service as a listener; onDestroy unregisters it through the same MessageClient
    // holder.
    registry().addListener(this);
  }

  @Override
  public final int onStartCommand(Intent intent, int flags, int startId) {
    try {
    // A missing or malformed "goal" extra throws here, and the catch rethrows it unchanged.
    JSONObject g = new JSONObject(intent.getStringExtra("goal"));
    // Only a "movement" of exactly "steps" picks steps mode and "Walk"; anything else, including a
    // missing value, gives "Strength".
    stepsMode = g.optString("movement").equals("steps");
    kind = stepsMode ? "Walk" : "Strength";
    // The goal fields are set before the start coroutine is launched.
    applyGoal(g);
    BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new StartCoroutine(this, g, null));
    return START_NOT_STICKY;
    } catch (Throwable th) {
      throw sneakyThrow(th);
    }
  }

  private final Lazy<?> serviceHolder = LazyKt.lazy(new ServiceClickHandler(this, 2));

  public final MessageClient registry() {
    return (MessageClient) serviceHolder.getValue();
  }

  @Override
  public final void onMessageReceived(final MessageEvent m) {
    try {
    // Other paths are ignored; the payload is UTF-8 JSON, and a missing "action" becomes an empty
    // string.
    if ("/iv/control".equals(m.getPath())) {
      JSONObject j = new JSONObject(new String(m.getData(), StandardCharsets.UTF_8));
      handleAction(j.optString("action"));
    }
    } catch (JSONException ignored) {
      // A payload that is not a JSON object is ignored.
    } catch (Throwable th) {
      throw sneakyThrow(th);
    }
  }

  /**
   * Ignored once finished. Before ready, only "finish" acts, and it stops the service without
   * saving a summary.
   */
  public final void handleAction(final String action) {
    if (!finished) {
      if (ready) {
        BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new ControlCoroutine(action, this, null));
      } else if (action.equals("finish")) {
        stopSelf();
      }
    }
  }

  public final String statusText() {
    // The pulse counts only if it is positive and no more than 4000 ms old, measured on the
    // elapsedRealtime clock.
    String pulse = bpm > 0 && SystemClock.elapsedRealtime() - lastPulseTime <= 4000 ? bpm + " bpm" : "Waiting for pulse";
    String progress;
    int quantity = goal.optInt("quantity");
    // A step target is shown only when the goal key matches AppState.goalKey; for example, 350
    // steps of 1000 gives "350 / 1000 steps".
    if (stepsMode && quantity > 0 && AppState.goalKey(this).equals(goal.optString("key"))) {
      progress = steps + " / " + quantity + " steps";
    } else if (stepsMode) {
      progress = steps + " steps";
    } else if (goal.optLong("ms") > 0) {
      // The target is rounded up to whole seconds: ms 90500 gives (90500+999)/1000 = 91, and
      // activeMillis 45200 gives "45 / 91 s".
      progress = (activeMillis / 1000) + " / " + ((goal.optLong("ms") + 999) / 1000) + " s";
    } else {
      progress = ((endTime - startTime) / 1000) + " s";
    }
    // The first match wins: paused, then over 600000 ms of wall-clock time since endTime, saved
    // set, not ready, stale or missing effort outside steps mode, and finally "Provisional".
    String status;
    if (paused) {
      status = "Paused";
    } else if (System.currentTimeMillis() - endTime > 600000) {
      status = "Still training?";
    } else if (setSaved) {
      status = "Set saved · resting";
    } else if (!ready) {
      status = statusLabel;
    } else if (!stepsMode && (!hasEffort
      || SystemClock.elapsedRealtime() - lastPulseTime > 4000)) {
      status = "Effort paused · " + bpmLimit + "+ bpm";
    } else {
      status = "Provisional";
    }
    return progress + "\n" + pulse + "\n" + status;
  }

  /**
   * Resets the per-goal fields. The limit comes from the goal's "limit", falling back to
   * AppState.offline's "limit", or 0 if neither has one. It also clears the pending goal and cancels
   * AppState.actions.
   */
  public final void applyGoal(final JSONObject g) {
    goal = g;
    goalStartTime = System.currentTimeMillis();
    bpmLimit = g.optInt("limit", AppState.offline.optInt("limit"));
    activeMillis = 0;
    setSaved = false;
    hasEffort = false;
    AppState.pendingMission = null;
    if (AppState.actions != null) {
      AppState.actions.cancel();
    }
  }

  /**
   * A pulse older than 4000 ms is saved as 0, and the label falls back to kind.
   */
  public final void pushState() throws JSONException {
    AppState.save(this, new JSONObject().put("session", sessionId)
      .put("goal", goal.optString("key"))
      .put("effort", activeMillis)
      .put("bpm", SystemClock.elapsedRealtime() - lastPulseTime <= 4000 ? bpm : 0)
      .put("steps", steps)
      .put("paused", paused)
      .put("done", setSaved)
      .put("label", goal.optString("label", kind)));
  }

  /**
   * The finished flag makes repeat calls return at once; recordSegment flushes any unrecorded
   * growth before the summary is built.
   */
  public final void finishWorkout() {
    try {
    if (finished) return;
    finished = true;
    recordSegment();
    if (endTime > startTime) {
      JSONObject s = new JSONObject().put("start", startTime).put("end", endTime)
        .put("source", "Wear OS").put("id", sessionId).put("kind", kind)
        .put("steps", steps).put("meters", meters);
      // Avg is whole-number division, for example 6300/50 = 126, and is skipped when there are no
      // samples, so it never divides by zero.
      if (bpmCount > 0) {
        s.put("avg", bpmSum / bpmCount).put("peak", peakBpm);
      }
      AppState.put(this, "summary", new JSONObject().put("summary", s)
        .put("parts", parts));
      AppState.workoutError = "Workout saved · sync on phone";
    } else {
      AppState.workoutError = "No active time recorded";
    }
    // The finished marker is saved in both branches before the service stops.
    AppState.save(this, new JSONObject().put("finished", true));
    stopSelf();
    } catch (Throwable th) {
      throw sneakyThrow(th);
    }
  }

  /**
   * Heart-rate data: the latest reading plus a count and running total for the average; the total
   * is a long.
   */
  public int bpm = 0;
  public int bpmCount = 0;
  public long bpmSum = 0;

  @Override
  public final void onDestroy() {
    instance = null;
    Job job = scope.getCoroutineContext().get(Job.Key);
    if (job == null) {
      throw new IllegalStateException(("Scope cannot be cancelled because it does not have a job: " + scope)
        .toString());
    }
    // Cancelling the job stops the start and control coroutines that may still be running on the
    // scope.
    job.cancel(null);
    // Unregister this service from the listener registry.
    registry().removeListener(this);
    // Cancels pending AppState actions, as applyGoal does, so none are left behind after the
    // service ends.
    if (AppState.actions != null) {
      AppState.actions.cancel();
    }
    super.onDestroy();
  }

  // Rethrows any throwable unchanged without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

}
