package app.analysis.model

/**
 * An Analyzer's answer (written from its callers): the share of vivid (green) pixels, 0.0 to 1.0, or the
 * score a model gave.
 */
sealed class AnalysisResult {
    data class RatioResult(val ratio: Double) : AnalysisResult()

    data class ScoreResult(val score: Double) : AnalysisResult()
}
