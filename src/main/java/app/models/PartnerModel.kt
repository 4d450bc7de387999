package app.models

import app.common.Model

/**
 * Data class, so equality compares both id and name.
 */
data class PartnerModel(
        val id: Int,
        val name: String
) : Model
