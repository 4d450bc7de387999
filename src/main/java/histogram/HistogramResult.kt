/*
 * Holds a histogram summary with the average already derived, written to JSON under count, min,
 * max and avg keys.
 */
package histogram

import org.json.JSONObject

data class HistogramResult(val count:Long, val min:Double, val max:Double, val avg:Double) {
  companion object {}
  fun toJson(): JSONObject {
    val json = JSONObject()
    json.put("count", count)
    json.put("min", min)
    json.put("max", max)
    json.put("avg", avg)
    return json
  }
}
