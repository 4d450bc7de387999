package app.networking.models

import com.elberix.evrivel.quicktrialscore.networking.models.shared.LocationAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.shared.deserializeFromJsonObject
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonObject

/**
 * Reads a record's "location" object (lat, lon, alt, horizontal_accuracy, vertical_accuracy,
 * valid_at); absent keys give null.
 */
fun fromJsonObject(serializer: KSerializer<LocationAPIModel>, jsonObject: JsonObject): LocationAPIModel =
    serializer.deserializeFromJsonObject(jsonObject)
