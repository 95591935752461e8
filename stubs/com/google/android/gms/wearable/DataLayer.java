/*
 * Stand-in for the Wear OS data layer that Google Play services hosts on a device. It cannot run
 * here, so this in-process replacement holds what the service would: the data items, the
 * registered data and message listeners, and the connected nodes. Listeners are told on the main
 * thread, as the real service does. connect adds a node that this device can reach.
 */
package com.google.android.gms.wearable;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DataLayer {
    static final Map<String, DataItem> items = new LinkedHashMap<>();
    static final List<DataClient.OnDataChangedListener> dataListeners = new CopyOnWriteArrayList<>();
    static final List<MessageClient.OnMessageReceivedListener> messageListeners = new CopyOnWriteArrayList<>();
    static final List<Node> nodes = new CopyOnWriteArrayList<>();

    private DataLayer() {}

    /** Makes a node with this id reachable; nearby nodes are the ones directly connected. */
    public static Node connect(String id, String displayName, boolean nearby) {
        Node node = new Node() {
            @Override public String getId() { return id; }
            @Override public String getDisplayName() { return displayName; }
            @Override public boolean isNearby() { return nearby; }
        };
        nodes.add(node);
        return node;
    }

    /** Forgets all items, listeners and nodes. */
    public static synchronized void reset() {
        items.clear();
        dataListeners.clear();
        messageListeners.clear();
        nodes.clear();
    }

    static synchronized DataItem put(PutDataRequest request) {
        DataItem item = new DataItem(request.getUri(), request.getData());
        items.put(request.getUri().getPath(), item);
        tell(new DataEvent(DataEvent.TYPE_CHANGED, item));
        return item;
    }

    static synchronized List<DataItem> list() {
        return new ArrayList<>(items.values());
    }

    static synchronized int delete(Uri uri) {
        DataItem item = items.remove(uri.getPath());
        if (item == null) return 0;
        tell(new DataEvent(DataEvent.TYPE_DELETED, item));
        return 1;
    }

    static void send(String nodeId, String path, byte[] data) {
        boolean connected = false;
        for (Node node : nodes) connected |= node.getId().equals(nodeId);
        if (!connected) throw new IllegalStateException("Target node not connected: " + nodeId);
        MessageEvent event = new MessageEvent(nodeId, path, data);
        for (MessageClient.OnMessageReceivedListener listener : messageListeners) {
            main(() -> listener.onMessageReceived(event));
        }
    }

    private static void tell(DataEvent event) {
        for (DataClient.OnDataChangedListener listener : dataListeners) {
            main(() -> listener.onDataChanged(new DataEventBuffer(List.of(event))));
        }
    }

    private static void main(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
