package app.ai.analysis

import actions.ActionHandler
import app.analysis.Analyzer
import app.analysis.model.AnalysisRequest
import app.analysis.model.AnalysisResult
import app.di.AppModules
import app.download.MimeTypeResolver
import app.image.ImageToFilePathAdapter
import app.ai.model.ImagePart
import app.ai.model.RequestConfig
import app.ai.model.RequestContent
import canopy.CanopyResponse
import kotlinx.serialization.json.Json

/**
 * Analyzer that uses Firebase AI.
 * Accepts only ImageRequest.
 */
class FirebaseAiAnalyzer(
    private val firebaseAIService: ActionHandler<RequestConfig, RequestContent, String>,
    private val adapter: ImageToFilePathAdapter,
    private val mimeTypeProvider: MimeTypeResolver,
    private val json: Json
) : Analyzer {
    override suspend fun analyze(request: AnalysisRequest): AnalysisResult? {
        // Any request other than ImageRequest makes this cast throw ClassCastException instead of
        // returning null.
        return analyzeImage(request as AnalysisRequest.ImageRequest)
    }
    
    /**
     * Analyzes image using Firebase AI at the given file path.
     * @param request The image analysis request
     * @return ScoreResult if analysis succeeded, null otherwise
     */
    suspend fun analyzeImage(request: AnalysisRequest.ImageRequest): AnalysisResult? {
        return analyzeWithModel(request.model, request.prompt, request.imagePath)
    }
    
    /**
     * Sends the prompt and image to the given model and parses the score
     * from its JSON response.
     */
    private suspend fun analyzeWithModel(
        model: String,
        prompt: String,
        imagePath: String
    ): AnalysisResult.ScoreResult? {
        // The JSON response type and the CanopyResponse schema ask the model for a reply that the
        // decode below can parse.
        val requestConfig = RequestConfig(
            model = model,
            responseMimeType = "application/json",
            responseSchema = CanopyResponse.responseSchema()
        )
        
        // The file path goes through the adapter. The mime type and display name are taken from
        // the raw imagePath.
        val requestContent = RequestContent(
            prompt = prompt,
            image = ImagePart(
                path = adapter.resolvePath(imagePath),
                mimeType = mimeTypeProvider.resolveMimeType(imagePath),
                displayName = imagePath
            )
        )
        
        val resultString = firebaseAIService.handle(requestConfig, requestContent)
        // A blank reply returns null without any decode attempt.
        return resultString.takeIf { it.isNotBlank() }?.let { 
            runCatching { 
                // Decoding uses AppModules.defaultJson(). Any parse error is caught, so a
                // malformed reply yields null rather than an exception.
                AppModules.defaultJson().decodeFromString(CanopyResponse.serializer(), it).value
            }.getOrNull()?.let { AnalysisResult.ScoreResult(it) }
        }
    }
}
