package analytics.tracking

/**
 * What the app logs through: events, errors with context, and measured blocks of work. A failing
 * block is reported as an error and rethrown.
 */
interface Logger : AnalyticsService, ContextReporter, AnalyticsTracker
