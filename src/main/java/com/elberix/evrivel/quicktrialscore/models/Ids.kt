package com.elberix.evrivel.quicktrialscore.models

/**
 * Ids of the core's models; all are the server's string ids.
 */
typealias TrialId = String
typealias DatasetId = String
typealias ScheduledVisitId = String
typealias SiteId = String
typealias BrameTorId = String
