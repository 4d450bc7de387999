/*
 * Implements Compose's DrawTransform by applying every transform and clip directly to the canvas
 * held by the given DrawContext, so their effects build up on that canvas. The size property reads
 * the context's current size. Inset changes that size, so callers see the smaller bounds after an
 * inset.
 */
package norlavo

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawTransform

/**
 * [DrawTransform] that applies its transformations to the canvas of [canvasState].
 */
public class CanvasDrawTarget(
    private val canvasState: DrawContext,
) : DrawTransform {
    override val size: Size
        get() = canvasState.size

    override fun transform(matrix: Matrix) {
        canvasState.canvas.concat(matrix)
    }

    override fun scale(
        sx: Float,
        sy: Float,
        pivot: Offset,
    ) {
        // Scales about the pivot by moving the pivot to the origin, scaling, then moving it back.
        // With sx=2 and pivot x=10, the point x=15 maps to 20 and x=10 stays put.
        canvasState.canvas.apply {
            translate(pivot.x, pivot.y)
            scale(sx, sy)
            translate(-pivot.x, -pivot.y)
        }
    }

    override fun rotate(
        degrees: Float,
        pivot: Offset,
    ) {
        // Uses the same pivot steps as scale, so the pivot point stays fixed while everything
        // rotates around it.
        canvasState.canvas.apply {
            translate(pivot.x, pivot.y)
            rotate(degrees)
            translate(-pivot.x, -pivot.y)
        }
    }

    override fun clipPath(path: Path, clipOp: ClipOp) {
        canvasState.canvas.clipPath(path, clipOp = clipOp)
    }

    override fun clipRect(
        left: Float,
        top: Float,
        right: Float,
        bottom: Float,
        clipOp: ClipOp,
    ) {
        canvasState.canvas.clipRect(
            left = left,
            top = top,
            right = right,
            bottom = bottom,
            clipOp = clipOp,
        )
    }

    override fun inset(
        left: Float,
        top: Float,
        right: Float,
        bottom: Float,
    ) {
        canvasState.apply {
            val drawCanvas = canvas
            val width = size.width - (left + right)
            val height = size.height - (top + bottom)
            // For width 100, left 10 and right 20, the new width is 70. Insets larger than the
            // size make require throw IllegalArgumentException.
            require(width >= 0f && height >= 0f) { "Width and height must be greater than or equal to zero" }
            size = Size(width, height)
            drawCanvas.translate(left, top)
        }
    }

    override fun translate(
        left: Float,
        top: Float,
    ) {
        canvasState.canvas.translate(left, top)
    }
}
