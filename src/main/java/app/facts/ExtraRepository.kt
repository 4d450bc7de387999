/*
 * Stores and reads customers through CustomerQueries. addAll upserts each name by id, getAll and
 * listAll map query rows to models or id-value pairs, and clear deletes every row. removeAll keeps
 * only the given ids; for a non-empty list it runs in one transaction, deleting per chunk and then
 * writing back the customers it read beforehand.
 */
package app.facts

import app.inappmessaging.storage.Lookup
import app.models.CustomerModel
import app.trial3.CustomerQueries
import app.trial4.IdValuePair

class ExtraRepository(
    private val queries: CustomerQueries
) : Lookup {
    override fun addAll(values: Collection<*>) {
        // The cast is unchecked, so an element that is not a CustomerModel throws
        // ClassCastException in the loop after earlier ones were already upserted.
        values as Collection<CustomerModel>
        for (model in values) {
            queries.upsertCustomerName(model.name, model.id)
        }
    }

    override fun getAll(): List<CustomerModel> {
        return queries.allCustomers().executeAsList().map { it.toModel() }
    }

    override fun removeAll(ids: Collection<*>) {
        ids as Collection<Int>
        // An empty id list goes to deleteAllExcept directly, outside any transaction.
        if (ids.isEmpty()) {
            queries.deleteAllExcept(ids)
            return
        }
        // Ids are passed to the query in chunks of 500; customers kept by any chunk are written back afterwards
        val keep = ids.toSet()
        queries.transaction {
            // Kept customers are read before any delete, so the write-back below still has them
            // even when the chunks remove their rows.
            val kept = getAll().filter { it.id in keep }
            for (list in ids.chunked(500)) {
                queries.deleteAllExcept(list)
            }
            addAll(kept)
        }
    }

    override fun clear() {
        queries.deleteAll()
    }

    override fun listAll(): List<IdValuePair> {
        return queries.orderedUniqueCustomers().executeAsList().map { IdValuePair(it.id.toString(), it.name) }
    }


}
