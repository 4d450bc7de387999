package app.analysis.model

/**
 * What an Analyzer is asked to analyze (written from its callers): a picture's pixels (PixelColorAnalyzer) or a
 * picture sent with a prompt to a model (FirebaseAiAnalyzer). Paths are file names the analyzers resolve.
 */
sealed class AnalysisRequest {
    data class BitmapRequest(val path: String) : AnalysisRequest()

    data class ImageRequest(val imagePath: String, val model: String, val prompt: String) : AnalysisRequest()
}
