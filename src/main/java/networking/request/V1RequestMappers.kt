package networking.request

import app.models.ChangeReasonModel
import app.models.FeedbackModel
import app.models.LogModel
import app.models.SyncBackTokenModel
import app.models.VisitModel
import com.elberix.evrivel.quicktrialscore.networking.models.request.ChangeReasonLogAPIModel as V1ChangeReasonLogAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.request.FeedbackAPIModel as V1FeedbackAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.request.SyncToken
import com.elberix.evrivel.quicktrialscore.networking.models.request.VisitAPIModel as V1VisitAPIModel
import com.elberix.evrivel.quicktrialscore.networking.models.request.VisitLogAPIModel as V1VisitLogAPIModel

/*
 * The v1 request's mappers (app/sync9 SyncPayloadBuilder): the same rows the v2 mappers of this package send, in the
 * core's request types, which the v1 SyncDataRequest takes (the same fields and keys).
 */

object VisitAPIModelMapper {
    fun toVisitAPIModel(visit: VisitModel) = visit.toVisitAPIModel().run {
        V1VisitAPIModel(id, scheduledVisitId, siteId, isDeleted, historyId, date, timestamp, createdTimestamp, markedCompleted)
    }
}

object VisitLogAPIModelMapper {
    fun toVisitLogAPIModel(log: LogModel) = log.toVisitLogAPIModel().run {
        V1VisitLogAPIModel(id, scheduledVisitId, siteId, isDeleted, historyId, date, timestamp, createdTimestamp, sourceId, version)
    }
}

object ChangeReasonLogMapper {
    fun toApiModel(changeReason: ChangeReasonModel) = changeReason.toApiModel().run {
        V1ChangeReasonLogAPIModel(id, factLogId, factId, brameTorId, trialId, reason)
    }
}

object FeedbackLogMapper {
    fun toApiModel(feedback: FeedbackModel) = feedback.toFeedbackApiModel().run { V1FeedbackAPIModel(id, message, email, timestamp) }
}

/** A trial's sync-back token: its id, version and permission hash. */
object SyncBackTokenMapper {
    fun toApiModel(token: SyncBackTokenModel) = SyncToken(id = token.trialId.toString(), version = token.version, hash = token.permissionHash)
}
