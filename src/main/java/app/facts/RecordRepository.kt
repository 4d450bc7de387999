package app.facts

import app.inappmessaging.storage.ReaderMarker
import app.models.PartnerModel
import app.trial3.PartnerQueries
import app.trial4.IdValuePair

/**
 * Writes partner rows through PartnerQueries. getAll and listReadable map the results to models.
 */
class RecordRepository(private val queries: PartnerQueries) : ReaderMarker {
    /**
     * Only renames partners that already exist. Each id gets its own update call.
     */
    override fun addAll(values: Collection<*>) {
        values as Collection<PartnerModel>
        values.forEach { partner ->
            queries.updatePartnerName(partner.name, partner.id)
        }
    }

    override fun clear() {
        queries.deleteAllPartners()
    }

    override fun getAll(): List<PartnerModel> {
        return with(RecordMapper) { queries.selectAllPartners().executeAsList().map { it.toRecord() } }
    }

    override fun listReadable(): List<IdValuePair> {
        return queries.orderedUniqueItemsQuery().executeAsList().map {
            IdValuePair(
                id = it.id.toString(),
                value = it.name,
            )
        }
    }

    /**
     * An empty collection still runs the query once. Larger inputs run it once per 500 ids, so
     * 1,200 ids make three calls (500, 500, 200).
     */
    override fun removeReadable(ids: Collection<*>) {
        ids as Collection<Int>
        if (ids.isEmpty()) {
            queries.deletePartnersNotIn(ids)
            return
        }
        ids.chunked(500).forEach { chunk ->
            queries.deletePartnersNotIn(chunk)
        }
    }
}
