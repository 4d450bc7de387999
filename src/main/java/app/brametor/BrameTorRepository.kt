/*
 * Implements AuthUiBridge by forwarding two queries to storage DAOs, each run through withContext
 * on the injected dispatcher so the caller suspends while the DAO call runs there.
 */
package app.brametor

import app.inappmessaging.storage.AnalyticsDao
import app.inappmessaging.storage.GroupDao
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

class BrameTorRepository(
    private val brameTorStore: GroupDao,
    private val plotStore: AnalyticsDao,
    private val dispatcher: CoroutineDispatcher
) : AuthUiBridge {
    override suspend fun loadBrameTor(id: Int): List<GroupResponse> {
        return withContext(dispatcher) { brameTorStore.listGroupMembers(id) }
    }

    /**
     * The map is passed unchanged to the AnalyticsDao query as its filter, together with id.
     */
    override suspend fun updateBrameTor(id: Int, brameTorIds: Map<GroupMemberValue, String>): List<AnalyticsValueResponse> {
        return withContext(dispatcher) { plotStore.listAnalyticsFiltered(id, brameTorIds) }
    }
}
