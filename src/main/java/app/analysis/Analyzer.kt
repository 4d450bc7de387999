package app.analysis

import app.analysis.model.AnalysisRequest
import app.analysis.model.AnalysisResult

/** Analyzes a picture (written from PixelColorAnalyzer and FirebaseAiAnalyzer); null when it could not. */
interface Analyzer {
    suspend fun analyze(request: AnalysisRequest): AnalysisResult?
}
