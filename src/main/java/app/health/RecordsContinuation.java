/*
 * Continuation for HealthPlugin.records that carries the mapper, key and listener fields and a
 * flag word across a suspension. On resume it stores the incoming value in label and re-enters
 * records with this object as its only non-null argument.
 */
package app.health;

import com.ixrodor.game.HealthPlugin;

import coroutine.ContinuationBase;
import coroutine.context.ContinuationRef;
import functions.ScanResultListener;
import query.QueryFilter;
import types.TypeHandle;

public final class RecordsContinuation extends ContinuationBase {
   public TypeHandle mapper;
   public QueryFilter key;
   public ScanResultListener listener;
   public Object label;
   public int result;
   public final HealthPlugin plugin;

   public RecordsContinuation(HealthPlugin plugin, ContinuationRef continuation) {
      super(continuation);
      this.plugin = plugin;
   }

   @Override
   public final Object resume(Object value) throws Exception {
      this.label = value;
      // Setting the sign bit of result leaves its lower bits unchanged.
      this.result |= Integer.MIN_VALUE;
      return this.plugin.records(null, null, null, null, this);
   }
}
