/*
 * WorkoutService's start coroutine: marks the service ready, listens to the step counter (walks)
 * and the heart rate sensor, and once a second adds the active time, moves endTime while there is
 * progress, marks a timed set as saved when its "ms" is reached, and pushes the state. It ends when
 * the workout is finished or the service's scope is cancelled, and then stops listening.
 */
package Q;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

import com.ixrodor.game.WorkoutService;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.DelayKt;

import org.json.JSONObject;

public final class StartCoroutine extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super Unit>, Object>, SensorEventListener {
    private final WorkoutService service;
    private final JSONObject goal;
    private SensorManager sensors;
    private long lastTick;
    private long stepsAtTick;
    /** The step counter's last value; the counter counts from boot, so only its growth is used. */
    private float lastCounter = -1;

    @SuppressWarnings("unchecked")
    public StartCoroutine(WorkoutService service, JSONObject goal, Continuation<?> completion) {
        super(2, (Continuation<Object>) completion);
        this.service = service;
        this.goal = goal;
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Continuation<Unit> create(Object value, Continuation<?> completion) {
        return (Continuation) new StartCoroutine(service, goal, completion);
    }

    @Override
    public Object invoke(CoroutineScope scope, Continuation<? super Unit> completion) {
        return ((StartCoroutine) (Object) create(scope, completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    protected Object invokeSuspend(Object result) {
        try {
            ResultKt.throwOnFailure(result);
            if (sensors == null) {
                sensors = service.getSystemService(SensorManager.class);
                if (service.stepsMode) listen(Sensor.TYPE_STEP_COUNTER);
                listen(Sensor.TYPE_HEART_RATE);
                service.ready = true;
                service.statusLabel = service.kind;
                lastTick = SystemClock.elapsedRealtime();
            } else {
                tick();
            }
            if (service.finished) {
                sensors.unregisterListener(this);
                return Unit.INSTANCE;
            }
            service.pushState();
            Object delayed = DelayKt.delay(1000, this);
            return delayed == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? delayed : invokeSuspend(Unit.INSTANCE);
        } catch (Throwable thrown) {
            if (sensors != null) sensors.unregisterListener(this);
            throw sneakyThrow(thrown);
        }
    }

    private void listen(int type) {
        Sensor sensor = sensors.getDefaultSensor(type);
        if (sensor != null) sensors.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * Effort counts while the fresh pulse is at or above bpmLimit; a walk progresses while steps
     * grow. Nothing counts while paused.
     */
    private void tick() {
        long now = SystemClock.elapsedRealtime();
        long elapsed = now - lastTick;
        lastTick = now;
        if (service.paused) return;
        if (service.stepsMode) {
            if (service.steps > stepsAtTick) service.endTime = System.currentTimeMillis();
            stepsAtTick = service.steps;
            return;
        }
        service.hasEffort = service.bpm >= service.bpmLimit && now - service.lastPulseTime <= 4000;
        if (!service.hasEffort || service.setSaved) return;
        service.activeMillis += elapsed;
        service.endTime = System.currentTimeMillis();
        long ms = service.goal.optLong("ms");
        if (ms > 0 && service.activeMillis >= ms) service.setSaved = true;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_STEP_COUNTER) {
            float counter = event.values[0];
            if (lastCounter >= 0 && !service.paused) service.steps += (long) (counter - lastCounter);
            lastCounter = counter;
        } else if (event.values[0] > 0) {
            service.bpm = Math.round(event.values[0]);
            service.lastPulseTime = SystemClock.elapsedRealtime();
            if (service.paused) return;
            service.bpmCount++;
            service.bpmSum += service.bpm;
            service.peakBpm = Math.max(service.peakBpm, service.bpm);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
