/*
 * Maps a Partner2 row to a PartnerModel with the same id and name.
 */
package app.facts

import app.models.PartnerModel
import app.trial3.Partner2

object RecordMapper {
    fun Partner2.toRecord() = PartnerModel(
        id = id,
        name = name,
    )
}
