/*
 * Answers a text request, optionally with an image loaded from a file path, and returns the
 * model's text reply. handle builds a new generative model on every call from the request
 * configuration. It then assembles the prompt from the text and image, and returns an empty string
 * when the reply has no text.
 */
package ai.text

import actions.ActionHandler
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.google.firebase.ai.FirebaseAI
import com.google.firebase.ai.type.Content
import com.google.firebase.ai.type.GenerationConfig
import com.google.firebase.ai.type.content
import com.google.firebase.ai.type.generationConfig
import requests.RequestConfig
import requests.RequestContent

class ContentGenerator(
    private val ai: FirebaseAI,
) : ActionHandler {
    override suspend fun handle(config: RequestConfig, request: RequestContent): String {
        // BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded; the
        // model is then not asked, as for a response with no text.
        val image = request.image?.let { BitmapFactory.decodeFile(it.path) ?: return "" }
        val aiModel = ai.generativeModel(
            modelName = config.modelName,
            generationConfig = generationConfig {
                // Only the fields that are set in the config are applied; a null MIME type or
                // schema leaves the builder unchanged.
                buildGenerationConfig(config, this)
            },
        )
        val prompt = content {
            // The text part is always added before the image part.
            buildContent(request, image, this)
        }
        return aiModel.generateContent(prompt).text.orEmpty()
    }

    private fun buildGenerationConfig(config: RequestConfig, builder: GenerationConfig.Builder) {
        config.mimeType?.let { builder.responseMimeType = it }
        config.schema?.let { builder.responseSchema = toSchema(it) }
    }

    private fun buildContent(request: RequestContent, image: Bitmap?, builder: Content.Builder) {
        builder.addText(request.text)
        image?.let { builder.addImage(it) }
    }
}
