/*
 * Adapts a Task's success to a callback. The kind code says how the result is handed on:
 * 0 calls the callback once for each nearby node of a node list, 1 passes the path of a put data
 * item, and 2 passes the result as it is.
 */
package state;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.Node;

import java.util.List;

import kotlin.jvm.functions.Function1;

public final class SuccessListenerAdapter implements OnSuccessListener<Object> {
    private final int kind;
    private final Function1<Object, ?> callback;

    @SuppressWarnings("unchecked")
    public SuccessListenerAdapter(int kind, Function1<?, ?> callback) {
        this.kind = kind;
        this.callback = (Function1<Object, ?>) callback;
    }

    @Override
    public void onSuccess(Object result) {
        switch (kind) {
            case 0:
                for (Node node : (List<Node>) result) {
                    if (node.isNearby()) callback.invoke(node);
                }
                break;
            case 1:
                callback.invoke(((DataItem) result).getUri().getPath());
                break;
            default:
                callback.invoke(result);
        }
    }
}
