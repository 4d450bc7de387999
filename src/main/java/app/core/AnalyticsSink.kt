package app.core

/**
 * Receiver of the app's analytics, as app.migration.AnalyticsTracker implements it. That
 * implementation adds no members, so the type declares none.
 */
interface AnalyticsSink
