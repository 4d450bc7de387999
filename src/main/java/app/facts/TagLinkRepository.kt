/*
 * Stores crop-variety links through CropVarietyQueries: replaceAll inserts each variety and crop
 * id pair, getAll returns the query rows directly as CropVarietyModel, and clear deletes all.
 */
package app.facts

import app.inappmessaging.storage.WriteMarker
import app.models.CropVarietyModel
import app.trial3.CropVarietyQueries

class TagLinkRepository(
    private val queries: CropVarietyQueries
) : WriteMarker {
    override fun replaceAll(values: List<*>) {
        // Rows are inserted one by one with no transaction, and nothing is deleted first.
        values as List<CropVarietyModel>
        for (model in values) {
            queries.insertCropVariety(model.varietyId, model.cropId)
        }
    }

    override fun getAll(): List<CropVarietyModel> = queries.selectAll().executeAsList()

    override fun clear() {
        queries.deleteAll()
    }


}
