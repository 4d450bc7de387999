/*
 * Gson-serialized custom record with a tag, which defaults to debug-info, and a payload.
 */
package norlavo

import com.google.gson.annotations.SerializedName

internal data class RRCustomData(
    @SerializedName("tag")
    private val tag: String = "debug-info",
    @SerializedName("payload")
    private val payload: Any,
)
