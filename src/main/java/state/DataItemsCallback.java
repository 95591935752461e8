/*
 * Applies the data items that already exist when WatchActivity starts, since its data listener only
 * hears later changes, and then releases the buffer.
 */
package state;

import com.ixrodor.game.WatchActivity;

import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemBuffer;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class DataItemsCallback implements Function1<DataItemBuffer, Unit> {
    private final WatchActivity activity;

    public DataItemsCallback(WatchActivity activity) {
        this.activity = activity;
    }

    @Override
    public Unit invoke(DataItemBuffer buffer) {
        for (DataItem item : buffer) activity.applyDataItem(item);
        buffer.release();
        return Unit.INSTANCE;
    }
}
