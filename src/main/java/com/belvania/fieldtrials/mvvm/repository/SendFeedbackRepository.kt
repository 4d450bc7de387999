/*
 * Saves a feedback message as a draft Feedback record inside Dao.feedback.runThrowing. The second
 * block passed to it asks the sync repository to start a sync.
 */
package com.belvania.fieldtrials.mvvm.repository

import com.belvania.fieldtrials.FieldTrialsApplication
import com.belvania.fieldtrials.backend.db.models.Feedback
import com.belvania.fieldtrials.utils.Dao
import java.util.Date

class SendFeedbackRepository(private val syncRepository: SyncRepositoryInterface) {

    fun saveFeedback(message: String) {
        Dao.feedback.runThrowing(
            {
                // With no current user, the block returns early and no Feedback is created.
                val user = FieldTrialsApplication.getCurrentUser() ?: return@runThrowing

                val feedback = Feedback()
                feedback.message = message
                // Every new record starts in the "draft" state.
                feedback.state = "draft"
                feedback.userEmail = user.email
                feedback.createdTimestamp = Date()

                Dao.feedback.create(feedback)
            },
            {
                syncRepository.startSync(emptyMap(), true, false)
            }
        )
    }
}
