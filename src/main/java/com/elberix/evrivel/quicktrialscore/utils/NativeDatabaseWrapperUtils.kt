/*
 * Type checks and reshaping helpers for query results; Java callers see them as static members of
 * NativeDatabaseWrapperKt. The is-predicates let generic code branch on which QueryResultType it
 * was given. The toPair helpers turn each result row into a key/value pair. The two date-based
 * helpers drop rows whose date text fails to parse.
 */
@file:JvmName("NativeDatabaseWrapperKt")

package com.elberix.evrivel.quicktrialscore.utils

import co.touchlab.kermit.Logger

import com.elberix.evrivel.quicktrialscore.dataProvider.ScheduledVisitKey

import kotlin.jvm.JvmName

import kotlinx.datetime.LocalDate

/**
 * Each predicate is a plain is-check against one result type; T plays no part in the test.
 */
fun <T> QueryResultType<T>.isStringType(): Boolean {
    return this is StringType
}

fun <T> QueryResultType<T>.isIntType(): Boolean {
    return this is IntType
}

fun <T> QueryResultType<T>.isVisitCountQueryResultType(): Boolean {
    return this is VisitCountQueryResultType
}

fun <T> QueryResultType<T>.isReqQueryResultType(): Boolean {
    return this is ReqQueryResultType
}

fun <T> QueryResultType<T>.isDisabledPlotsQueryResultType(): Boolean {
    return this is DisabledPlotsQueryResultType
}

fun <T> QueryResultType<T>.isMasterDatasetQueryResultType(): Boolean {
    return this is MasterDatasetQueryResultType
}

fun <T> QueryResultType<T>.isPlotCountQueryResultType(): Boolean {
    return this is PlotCountQueryResultType
}

fun <T> QueryResultType<T>.isObservationCountQueryResultType(): Boolean {
    return this is ObservationCountQueryResultType
}

fun <T> QueryResultType<T>.isSiteOrderQueryResultType(): Boolean {
    return this is SiteOrderQueryResultType
}

fun <T> QueryResultType<T>.isTraitLimitQueryResultType(): Boolean {
    return this is TraitLimitQueryResultType
}

fun <T> QueryResultType<T>.isScheduledDateQueryResultType(): Boolean {
    return this is ScheduledDateQueryResultType
}

fun <T> QueryResultType<T>.isTrialScheduledDateQueryResultType(): Boolean {
    return this is TrialScheduledDateQueryResultType
}

fun MasterDatasetQueryResult.toPair() = this.trialId to this.datasetId

/**
 * Example: trialId "t1", siteId "s2" and count 5 give (("t1", "s2"), 5).
 */
fun PlotCountQueryResult.toPair() = (this.trialId to this.siteId) to this.count

/**
 * Nests as (trialId, scheduledVisitId) to (datasetId, count), and scheduledVisitId may be null.
 */
fun ObservationCountQueryResult.toPair() =
    (this.trialId to this.scheduledVisitId) to (this.datasetId to this.count)

fun SiteOrderQueryResult.toPair() = this.trialId to this.order

// Returns null when the date can't be parsed.
fun ScheduledDateQueryResult.toPair(): Pair<ScheduledVisitKey, LocalDate>? {
    // The key combines visit and site, so the same visit at two sites yields two distinct keys.
    val date = this.date.localDateOrNull() ?: return null
    return ScheduledVisitKey(this.scheduledVisitId, this.siteId) to date
}

// Returns null when the date can't be parsed.
fun TrialScheduledDateQueryResult.toPair(): Pair<String, LocalDate>? {
    // The elvis return exits the whole function, so no pair is built when parsing fails.
    return this.scheduledVisitId to (this.date.localDateOrNull() ?: return null)
}

/**
 * Uses LocalDate.parse's ISO format; any IllegalArgumentException is logged and turned into null
 * instead of being thrown.
 */
fun String.localDateOrNull(): LocalDate? {
    return try {
        LocalDate.parse(this)
    } catch (e: IllegalArgumentException) {
        Logger.e(e) { "parsing $this failed." }
        null
    }
}
