package networking.request

import Pg.m_2
import Rg.g_2
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * JSON keys user_email and created_timestamp differ from the property names; timestamp needs its
 * own serializer.
 */
@Serializable
data class FeedbackAPIModel (

    val id: String,

    val message: String,

    @SerialName("user_email")
    val email: String,

    @SerialName("created_timestamp")
    @Serializable(with = g_2::class)
    val timestamp: m_2

)
