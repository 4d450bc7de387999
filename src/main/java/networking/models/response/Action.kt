/*
 * Sealed base for response actions; the attached serializer chooses each concrete subclass from
 * the JSON content.
 */
package networking.models.response

import kotlinx.serialization.Serializable

@Serializable(with = ActionSerializer::class)
sealed class Action {
    abstract val index: Int
    abstract val count: Int
    abstract val delay: Int
    abstract val level: Int
    abstract val target: String
    abstract val key: String
}
