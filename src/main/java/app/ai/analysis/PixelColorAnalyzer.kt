package app.ai.analysis

import app.analysis.Analyzer
import app.analysis.model.AnalysisRequest
import app.analysis.model.AnalysisResult
import app.image.BitmapPixelLoader

/**
 * Analyzer that analyzes pixel colors in images.
 * Accepts only BitmapRequest.
 */
class PixelColorAnalyzer(
    private val adapter: BitmapPixelLoader
) : Analyzer {
    
    override suspend fun analyze(request: AnalysisRequest): AnalysisResult? {
        // Any request other than BitmapRequest makes this cast throw ClassCastException.
        return analyzeBitmap(request as AnalysisRequest.BitmapRequest)
    }

    /**
     * Analyzes a bitmap and returns the ratio of "vivid" pixels.
     * @param request The bitmap request containing the file path
     * @return RatioResult representing the ratio of vivid pixels (0.0 to 1.0), or null if analysis failed
     */
    suspend fun analyzeBitmap(request: AnalysisRequest.BitmapRequest): AnalysisResult.RatioResult? {
        val buffer = adapter.loadPixels(request.path) ?: return null

        return vividPixelRatio(buffer.pixels)
    }

    /**
     * A pixel is "vivid" when its green channel dominates both
     * red and blue by a clear margin.
     */
    private fun vividPixelRatio(pixels: IntArray): AnalysisResult.RatioResult? {
        // An empty array returns null, which avoids dividing by a zero pixel count below.
        if (pixels.isEmpty()) return null

        var vivid = 0
        for (pixel in pixels) {
            // Channels are read from the low 24 bits as 0xRRGGBB. The top byte is ignored.
            val red = (pixel shr 16 and 0xFF)
            val green = (pixel shr 8 and 0xFF)
            val blue = (pixel and 0xFF)

            // guard divide-by-zero
            val redToGreenRatio = if (green == 0) 1.0 else red / green.toDouble()
            // With green at 0 both ratios are 1.0, so that pixel never counts as vivid.
            val blueToGreenRatio = if (green == 0) 1.0 else blue / green.toDouble()

            // Example: r=100, g=200, b=50 gives ratios 0.5 and 0.25, and 400-150=250 > 20, so the
            // pixel is vivid.
            if (redToGreenRatio < 0.95 &&
                blueToGreenRatio < 0.95 &&
                (green * 2 - red - blue) > 20
            ) {
                vivid++
            }
        }

        // For example, 30 vivid pixels out of 120 give 0.25.
        val ratio = vivid.toDouble() / pixels.size
        return AnalysisResult.RatioResult(ratio)
    }

    companion object
}
