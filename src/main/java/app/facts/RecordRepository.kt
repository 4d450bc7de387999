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
     * Deletes every partner whose id is not in ids. An empty collection deletes them all in one
     * query. Otherwise the stored partners outside ids are deleted by id, 500 ids per query, so
     * 1,200 of them make three calls (500, 500, 200).
     */
    override fun removeReadable(ids: Collection<*>) {
        ids as Collection<Int>
        if (ids.isEmpty()) {
            queries.deletePartnersNotIn(ids)
            return
        }
        val kept = ids.toSet()
        queries.selectAllPartners().executeAsList().map { it.id }.filterNot { it in kept }.chunked(500).forEach { chunk ->
            queries.deletePartnersIn(chunk)
        }
    }
}
