/*
 * WorkoutService actions, chosen by a kind code: 0 pauses or resumes, 1 finishes the workout, and
 * 2 gives the message client that the service listens on.
 */
package state;

import com.ixrodor.game.WorkoutService;

import com.google.android.gms.wearable.Wearable;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ServiceClickHandler implements Function0<Object> {
    private final WorkoutService service;
    private final int kind;

    public ServiceClickHandler(WorkoutService service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        if (kind == 2) return Wearable.getMessageClient(service);
        service.handleAction(kind == 1 ? "finish" : service.paused ? "resume" : "pause");
        return Unit.INSTANCE;
    }
}
