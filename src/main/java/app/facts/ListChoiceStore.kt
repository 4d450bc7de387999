/*
 * Stores choice lists and their choices in two tables. addAll upserts each list, then its choices
 * under that list's id. getAll rebuilds the lists from joined rows. clear deletes choices before
 * lists, while acceptAll handles lists before choices.
 */
package app.facts

import app.inappmessaging.storage.EventMarker
import app.models.AttributeChoiceListModel
import app.models.AttributeChoiceModel
import app.trial3.AttributeChoiceListQueries
import app.trial3.AttributeChoiceQueries

class ListChoiceStore(
    private val listQueries: AttributeChoiceListQueries,
    private val choiceQueries: AttributeChoiceQueries
) : EventMarker {

    override fun addAll(values: Collection<*>) {
        values as Collection<AttributeChoiceListModel>
        values.forEach { choiceList ->
            listQueries.upsertChoiceList(
                name = choiceList.name,
                id = choiceList.id
            )

            // Every choice is written with the id of its enclosing list as choiceListId.
            choiceList.choices.forEach { choice ->
                choiceQueries.upsert(
                    name = choice.name,
                    choiceListId = choiceList.id,
                    id = choice.id
                )
            }
        }
    }

    /**
     * Lists keep the order of their first row; a list without choices gets an empty list.
     */
    override fun getAll(): List<AttributeChoiceListModel> =
        listQueries.selectAllWithChoices().executeAsList()
            .groupBy({ it.first }, { it.second })
            .map { (list, choices) ->
                AttributeChoiceListModel(list.first, list.second, choices.filterNotNull().map { AttributeChoiceModel(it.first, it.second) })
            }

    override fun clear() {
        choiceQueries.deleteAll()
        listQueries.deleteAll()
    }

    override fun acceptAll(trialIdsToKeep: Collection<*>) {
        trialIdsToKeep as Collection<Int>
        // An empty id set goes once to each query. Otherwise each chunk of up to 500 ids goes
        // first to deleteUnusedChoiceLists, then to choiceQueries.deleteByTrialIds.
        if (trialIdsToKeep.isEmpty()) {
            listQueries.deleteUnusedChoiceLists(trialIdsToKeep)
            choiceQueries.deleteByTrialIds(trialIdsToKeep)
        } else {
            trialIdsToKeep.chunked(500).forEach { chunk ->
                listQueries.deleteUnusedChoiceLists(chunk)
                choiceQueries.deleteByTrialIds(chunk)
            }
        }
    }
}
