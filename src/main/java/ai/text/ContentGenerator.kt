package ai.text

import actions.ActionHandler
import android.graphics.BitmapFactory
import com.google.firebase.ai.FirebaseAI
import com.google.firebase.ai.type.Content
import com.google.firebase.ai.type.GenerationConfig
import com.google.firebase.ai.type.content
import com.google.firebase.ai.type.generationConfig
import requests.RequestConfig
import requests.RequestContent

/**
 * Builds a generative model for each request, so each call uses its own model name and response
 * settings.
 */
class ContentGenerator(
    private val ai: FirebaseAI,
) : ActionHandler {
    override suspend fun handle(config: RequestConfig, request: RequestContent): String {
        val aiModel = ai.generativeModel(
            modelName = config.modelName,
            generationConfig = generationConfig {
                buildGenerationConfig(config, this)
            },
        )
        val prompt = content {
            buildContent(request, this)
        }
        // A response with no text becomes an empty string.
        return aiModel.generateContent(prompt).text.orEmpty()
    }

    private fun buildGenerationConfig(config: RequestConfig, builder: GenerationConfig.Builder) {
        // The response MIME type and schema are set only when present; null leaves the builder's
        // default.
        config.mimeType?.let { builder.responseMimeType = it }
        config.schema?.let { builder.responseSchema = toSchema(it) }
    }

    private fun buildContent(request: RequestContent, builder: Content.Builder) {
        builder.addText(request.text)
        // BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded.
        request.image?.let { builder.addImage(BitmapFactory.decodeFile(it.path)) }
    }
}
