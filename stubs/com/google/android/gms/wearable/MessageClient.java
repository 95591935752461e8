/* Stand-in for Play services' MessageClient: messages go to the listeners of the in-process data layer. */
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class MessageClient {
    public interface OnMessageReceivedListener {
        void onMessageReceived(MessageEvent messageEvent);
    }

    private static int requestId;

    public Task<Void> addListener(OnMessageReceivedListener listener) {
        DataLayer.messageListeners.add(listener);
        return Tasks.forResult(null);
    }

    public Task<Boolean> removeListener(OnMessageReceivedListener listener) {
        return Tasks.forResult(DataLayer.messageListeners.remove(listener));
    }

    /** Fails when no connected node has this id. */
    public Task<Integer> sendMessage(String nodeId, String path, byte[] data) {
        try {
            DataLayer.send(nodeId, path, data);
            return Tasks.forResult(++requestId);
        } catch (IllegalStateException e) {
            return Tasks.forException(e);
        }
    }
}
