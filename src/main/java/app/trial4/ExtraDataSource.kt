/*
 * Implements ExtraSource around a QueueDao and a dispatcher, adding no members of its own.
 */
package app.trial4

import app.data2.ExtraSource
import app.inappmessaging.storage.QueueDao
import kotlinx.coroutines.CoroutineDispatcher

class ExtraDataSource(private val extraStore: QueueDao,
                      private val dispatcher: CoroutineDispatcher) : ExtraSource {
}
