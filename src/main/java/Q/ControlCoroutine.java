/*
 * WorkoutService's control coroutine for one action from the watch or the phone: "pause" records the
 * segment so far, "resume" starts a new segment, "finish" finishes the workout; other actions are
 * ignored. The state is pushed after a pause or resume.
 */
package Q;

import com.ixrodor.game.WorkoutService;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

/**
 * Two is the arity that SuspendLambda is told about, matching Function2's scope and continuation
 * parameters; completion is the continuation resumed when the body returns.
 */
public final class ControlCoroutine extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
    private final String action;
    private final WorkoutService service;

    @SuppressWarnings("unchecked")
    public ControlCoroutine(String action, WorkoutService service, Continuation<?> completion) {
        super(2, (Continuation<Object>) completion);
        this.action = action;
        this.service = service;
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Continuation<Unit> create(Object value, Continuation<?> completion) {
        // Builds a fresh instance for each start, with the same action and service; the scope
        // passed as value is not kept.
        return (Continuation) new ControlCoroutine(action, service, completion);
    }

    @Override
    public Object invoke(CoroutineScope scope, Continuation<? super Unit> completion) {
        // The body never suspends, so the new instance runs to its end within this call.
        return ((ControlCoroutine) (Object) create(scope, completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    protected Object invokeSuspend(Object result) {
        try {
            ResultKt.throwOnFailure(result);
            // Any action after the workout is finished is ignored, including a second finish.
            if (service.finished) return Unit.INSTANCE;
            switch (action) {
                case "pause":
                    // A repeated pause neither records the segment again nor pushes the state.
                    if (service.paused) return Unit.INSTANCE;
                    service.paused = true;
                    service.recordSegment();
                    break;
                case "resume":
                    if (!service.paused) return Unit.INSTANCE;
                    service.paused = false;
                    // The new segment is timed from the moment of resuming.
                    service.segmentStart = System.currentTimeMillis();
                    break;
                case "finish":
                    // Finish returns here and skips the pushState that pause and resume reach.
                    service.finishWorkout();
                    return Unit.INSTANCE;
                default:
                    return Unit.INSTANCE;
            }
            service.pushState();
            return Unit.INSTANCE;
        } catch (Throwable thrown) {
            // Rethrows the original throwable, checked or not, without wrapping it.
            throw sneakyThrow(thrown);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
