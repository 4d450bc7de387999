/*
 * Stores and reads countries through CountryQueries, upserting each model by id in addAll and
 * mapping rows with toTag in getAll.
 */
package app.facts

import app.inappmessaging.storage.ReadMarker
import app.models.CountryModel
import app.trial3.CountryQueries

class TagRepository(
    private val queries: CountryQueries
) : ReadMarker {
    override fun addAll(values: Collection<*>) {
        for (model in values) {
            // The cast is checked per element, so an element that is not a CountryModel throws
            // ClassCastException after earlier ones were already upserted.
            model as CountryModel
            queries.upsertCountry(model.name, model.isoCode, model.id)
        }
    }

    override fun getAll(): List<CountryModel> {
        return queries.selectCountries().executeAsList().map { it.toTag() }
    }

    override fun clear() {
        queries.deleteAll()
    }


}
