package app.facts

import app.inappmessaging.storage.ListenerHolder
import app.models.Model
import app.models.UserModel
import app.trial3.UserQueries

class TrialStore(private val queries: UserQueries) : ListenerHolder {

    // 1. Fetch
    override fun get(): UserModel? {
        // A null from executeAsOneOrNull() becomes a null result instead of a mapped UserModel.
        val trialData = queries.selectAllUsers().executeAsOneOrNull()

        return trialData?.toTrial()
    }

    // 2. Save
    override fun setSource(model: Model) {
        // Any Model that is not a UserModel throws ClassCastException here.
        save(model as UserModel)
    }

    // 3. Clear
    override fun reset() {
        queries.deleteAllUsers()
    }

    fun save(value: UserModel) {
        queries.upsertUser(
            value.name,
            value.email,
            value.id,
        )
    }
}
