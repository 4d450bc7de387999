package norlavo

import com.google.gson.annotations.SerializedName

/* Gson model holding an id and its attributes. */
class EventData(
    @SerializedName("id")
    private val id: Int,
    @SerializedName("attributes")
    private val attributes: Map<String, Any?>,
)
