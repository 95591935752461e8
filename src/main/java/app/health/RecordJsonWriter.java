/*
 * Turns Health Connect step or distance records into JSON objects and appends them to the
 * JSONArray given at construction. Kind 0 handles a StepsRecord and adds its e field as "steps".
 * Any other kind handles a DistanceRecord and adds e.a() as "meters". Both start from
 * RecordsCollector.intervalToJson, and the array grows by one object per call.
 */
package app.health;

import androidx.health.connect.client.records.DistanceRecord;
import androidx.health.connect.client.records.StepsRecord;

import core.Done;
import functions.ScanResultListener;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RecordJsonWriter implements ScanResultListener {
   public final int kind;
   public final JSONArray output;

   public RecordJsonWriter(JSONArray output, int kind) {
      this.kind = kind;
      this.output = output;
   }

   @Override
   public final Object onResult(Object input) {
      try {
         switch(this.kind) {
         case 0:
            StepsRecord steps = (StepsRecord)input;
            JSONObject stepsJson = RecordsCollector.intervalToJson(steps, steps.a, steps.c);
            // A record of the wrong type for the kind fails with ClassCastException at the first
            // cast, before anything is appended.
            stepsJson.put("steps", ((StepsRecord)input).e);
            this.output.put(stepsJson);
            break;
         default:
            DistanceRecord distance = (DistanceRecord)input;
            JSONObject distanceJson = RecordsCollector.intervalToJson(distance, distance.a, distance.c);
            distanceJson.put("meters", ((DistanceRecord)input).e.a());
            this.output.put(distanceJson);
         }
      } catch (Throwable error) {
         // JSON put can throw the checked JSONException, which is rethrown unchanged instead of
         // wrapped.
         throw sneakyThrow(error);
      }

      // The output array is changed in place, so the return value is only Done.INSTANCE.
      return Done.INSTANCE;
   }

   // Rethrows checked exceptions without declaring them.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
