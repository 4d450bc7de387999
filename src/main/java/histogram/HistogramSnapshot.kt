/*
 * Stores a histogram's running count, min, max and sum, round-trips them through JSON with
 * matching keys, and turns them into a HistogramResult.
 */
package histogram

import org.json.JSONObject

data class HistogramSnapshot(val count:Long, val min:Double, val max:Double, val sum:Double) {
  companion object {
    fun fromJson(json: JSONObject): HistogramSnapshot {
      return HistogramSnapshot(
        count = json.getLong("count"),
        min = json.getDouble("min"),
        max = json.getDouble("max"),
        sum = json.getDouble("sum"),
      )
    }
  }
  fun toJson(): JSONObject {
    val json = JSONObject()
    json.put("count", count)
    json.put("min", min)
    json.put("max", max)
    json.put("sum", sum)
    return json
  }

  fun toResult(): HistogramResult {
    // Dividing only when count is positive keeps an empty snapshot at 0.0 instead of NaN, so count
    // 4 with sum 10.0 gives avg 2.5.
    return HistogramResult(count, min, max, if (count>0) sum/count else 0.0)
  }
}
