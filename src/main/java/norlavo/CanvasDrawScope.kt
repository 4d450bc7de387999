/*
 * Draws onto drawParams.canvas: each draw call unpacks its packed Long geometry into float edges,
 * gets a paint set up for that call, and hands both to the canvas. Only two Paint2 objects exist
 * per scope, one for fill and one for stroke, created lazily and reused by every call. Each setup
 * path writes only the properties it controls, and only when they differ from the current value,
 * so whatever earlier calls set on a shared paint stays there until overwritten. The scope-wide
 * alpha field multiplies every call's alpha. Density, font-scale and layout-direction queries come
 * from drawParams or the shared default helpers.
 */
package norlavo

import androidx.compose.ui.graphics.d_2
import androidx.compose.ui.graphics.f_2
import drawscope.Density
import drawscope.DrawContextBase
import drawscope.DrawScope
import drawscope.DrawScopeDefaults
import drawscope.DrawStyle
import drawscope.Fill
import drawscope.Stroke
import graphics.Brush
import graphics.Color
import graphics.FilterQuality
import graphics.ImageBitmap
import graphics.Paint2
import graphics.PaintFactory
import graphics.PaintingStyle
import graphics.Path
import graphics.PathEffect
import graphics.StrokeCap
import graphics.StrokeJoin
import unit.DensityDefaults
import unit.FontScalingDefaults
import unit.LayoutDirection

class CanvasDrawScope(val drawParams: DrawParams) : DrawScope, Density {
    /**
     * Built around this scope and returned unchanged by getDrawContext.
     */
    @JvmField
    val drawContext = DrawContext(this)
    /**
     * Created by getCachedPaint on the first Fill draw and reused for every later fill, so its
     * color, shader, filter and blend mode persist from call to call.
     */
    var fillPaint: Paint2? = null
    /**
     * Shared by getCachedPaint's Stroke branch, configureStrokePaintWithColor and
     * configureStrokePaint; whichever runs first creates and stores it, and all later stroke draws
     * reconfigure that same object.
     */
    var strokePaint: Paint2? = null
    /**
     * Scope-wide opacity multiplied into each call's alpha, e.g. scope alpha 0.5 with call alpha
     * 0.8 draws at 0.4; it is also the starting alpha of a newly created paint.
     */
    var alpha: Float = 1.0f
    override fun getFontScale(): Float {
        return drawParams.density.getFontScale()
    }

    override fun getDrawContext(): DrawContextBase {
        return drawContext
    }

    override fun drawContent() {
    }

    /**
     * The style argument, not the method, decides between the fill and stroke paint, because
     * createBrushFillPaint resolves the paint through getCachedPaint.
     */
    override fun drawPath(
        path: Path,
        brush: Brush,
        alpha: Float,
        style: DrawStyle,
        colorFilter: f_2?,
        blendMode: Int
    ) {
        drawParams.canvas.drawPath(path, createBrushFillPaint(this, brush, style, alpha, colorFilter, blendMode))
    }

    override fun toDp(value: Int): Float {
        return DensityDefaults.toDp(this, value)
    }

    override fun toDp(value: Float): Float {
        return DensityDefaults.toDp(this, value)
    }

    override fun toPx(value: Float): Float {
        return DensityDefaults.toPx(this, value)
    }

    override fun roundToPx(value: Long): Int {
        return DensityDefaults.roundToPx(this, value)
    }

    override fun toSize(value: Long): Long {
        return DensityDefaults.toSize(this, value)
    }

    override fun roundToPx(value: Float): Int {
        return DensityDefaults.roundToPx(this, value)
    }

    override fun getDensity(): Float {
        return drawParams.density.getDensity()
    }

    override fun getLayoutDirection(): LayoutDirection {
        return drawParams.layoutDirection
    }

    override fun toPx(value: Long): Float {
        return DensityDefaults.toPx(this, value)
    }

    override fun dpToSp(value: Float): Long {
        return FontScalingDefaults.dpToSp(this, value)
    }

    override fun toDp(value: Long): Float {
        return FontScalingDefaults.toDp(this, value)
    }

    override fun toSp(value: Float): Long {
        return DensityDefaults.toSp(this, value)
    }

    override fun drawArc(
        color: Long,
        startAngle: Float,
        sweepAngle: Float,
        useCenter: Boolean,
        topLeft: Long,
        size: Long,
        alpha: Float,
        style: DrawStyle,
        colorFilter: f_2?,
        blendMode: Int
    ) {
        val canvas = drawParams.canvas
        // Offsets and sizes pack x/width in the high 32 bits and y/height in the low 32 bits.
        val topLeftX = Float.fromBits((topLeft shr 32).toInt())
        val topLeftY = Float.fromBits((topLeft and 0xffffffffL).toInt())
        // The canvas takes edges rather than a size, so right and bottom are top-left plus size:
        // topLeft (10, 20) with size (30, 40) gives edges 10, 20, 40, 60.
        val bottomRightX = Float.fromBits((size shr 32).toInt()) + topLeftX
        val bottomRightY = Float.fromBits((size and 0xffffffffL).toInt()) + topLeftY
        // configureFillPaint also resolves its paint by style, so a Stroke style outlines the arc
        // despite the helper's name.
        canvas.drawArc(topLeftX, topLeftY, bottomRightX, bottomRightY, startAngle, sweepAngle, useCenter, configureFillPaint(this, color, style, alpha, colorFilter, blendMode))
    }

    /**
     * cornerRadius is packed like the offsets, x radius in the high half and y radius in the low
     * half, and the two are passed to the canvas separately.
     */
    override fun drawRoundRect(
        brush: Brush,
        topLeft: Long,
        size: Long,
        cornerRadius: Long,
        alpha: Float,
        style: DrawStyle,
        colorFilter: f_2?,
        blendMode: Int
    ) {
        val canvas = drawParams.canvas
        val topLeftX = Float.fromBits((topLeft shr 32).toInt())
        val topLeftY = Float.fromBits((topLeft and 0xffffffffL).toInt())
        val bottomRightX = Float.fromBits((size shr 32).toInt()) + topLeftX
        val bottomRightY = Float.fromBits((size and 0xffffffffL).toInt()) + topLeftY
        canvas.drawRoundRect(
            topLeftX,
            topLeftY,
            bottomRightX,
            bottomRightY,
            Float.fromBits((cornerRadius shr 32).toInt()),
            Float.fromBits((cornerRadius and 0xffffffffL).toInt()),
            createBrushFillPaint(this, brush, style, alpha, colorFilter, blendMode)
        )
    }

    /**
     * Solid-color rectangle; the color's alpha, not the paint alpha, carries the combined opacity.
     */
    override fun drawRect(
        color: Long,
        topLeft: Long,
        size: Long,
        alpha: Float,
        style: DrawStyle,
        colorFilter: f_2?,
        blendMode: Int
    ) {
        val canvas = drawParams.canvas
        val topLeftX = Float.fromBits((topLeft shr 32).toInt())
        val topLeftY = Float.fromBits((topLeft and 0xffffffffL).toInt())
        val bottomRightX = Float.fromBits((size shr 32).toInt()) + topLeftX
        val bottomRightY = Float.fromBits((size and 0xffffffffL).toInt()) + topLeftY
        canvas.drawRect(topLeftX, topLeftY, bottomRightX, bottomRightY, configureFillPaint(this, color, style, alpha, colorFilter, blendMode))
    }

    override fun getCenter(): Long {
        return DrawScopeDefaults.getCenter(this)
    }

    /**
     * Brush rectangle; the brush is sized to the whole drawing area, not to this rectangle.
     */
    override fun drawRect(
        brush: Brush,
        topLeft: Long,
        size: Long,
        alpha: Float,
        style: DrawStyle,
        colorFilter: f_2?,
        blendMode: Int
    ) {
        val canvas = drawParams.canvas
        val topLeftX = Float.fromBits((topLeft shr 32).toInt())
        val topLeftY = Float.fromBits((topLeft and 0xffffffffL).toInt())
        val bottomRightX = Float.fromBits((size shr 32).toInt()) + topLeftX
        val bottomRightY = Float.fromBits((size and 0xffffffffL).toInt()) + topLeftY
        canvas.drawRect(topLeftX, topLeftY, bottomRightX, bottomRightY, createBrushFillPaint(this, brush, style, alpha, colorFilter, blendMode))
    }

    /**
     * A null brush makes createPaint clear any shader and reset the color to black, so only alpha,
     * filter and blend mode affect the image, drawn at default filter quality.
     */
    override fun drawImage(
        image: ImageBitmap,
        topLeft: Long,
        alpha: Float,
        style: DrawStyle,
        colorFilter: f_2?,
        blendMode: Int
    ) {
        drawParams.canvas.drawImage_d_4ec7I(image, topLeft, createBrushFillPaint(this, null, style, alpha, colorFilter, blendMode))
    }

    /**
     * Here style comes before alpha, the reverse of the brush overload, so positional callers must
     * match this order.
     */
    override fun drawRoundRect(
        color: Long,
        topLeft: Long,
        size: Long,
        cornerRadius: Long,
        style: DrawStyle,
        alpha: Float,
        colorFilter: f_2?,
        blendMode: Int
    ) {
        val canvas = drawParams.canvas
        val topLeftX = Float.fromBits((topLeft shr 32).toInt())
        val topLeftY = Float.fromBits((topLeft and 0xffffffffL).toInt())
        val bottomRightX = Float.fromBits((size shr 32).toInt()) + topLeftX
        val bottomRightY = Float.fromBits((size and 0xffffffffL).toInt()) + topLeftY
        canvas.drawRoundRect(
            topLeftX,
            topLeftY,
            bottomRightX,
            bottomRightY,
            Float.fromBits((cornerRadius shr 32).toInt()),
            Float.fromBits((cornerRadius and 0xffffffffL).toInt()),
            configureFillPaint(this, color, style, alpha, colorFilter, blendMode)
        )
    }

    override fun drawPath(
        path: Path,
        color: Long,
        alpha: Float,
        style: DrawStyle,
        colorFilter: f_2?,
        blendMode: Int
    ) {
        drawParams.canvas.drawPath(path, configureFillPaint(this, color, style, alpha, colorFilter, blendMode))
    }

    override fun toDpSize(value: Long): Long {
        return DensityDefaults.toDpSize(this, value)
    }

    override fun getSize_NH_jbRc(): Long {
        return DrawScopeDefaults.getSize(this)
    }

    /**
     * Lines always use the stroke paint with a miter join and a miter limit of 4, whatever style
     * an earlier call left on it.
     */
    override fun drawLine(
        color: Long,
        start: Long,
        end: Long,
        strokeWidth: Float,
        strokeCap: Int,
        pathEffect: PathEffect?,
        alpha: Float,
        colorFilter: f_2?,
        blendMode: Int
    ) {
        drawParams.canvas.drawLine_Wko1d7g(start, end, configureStrokePaintWithColor(this, color, strokeWidth, strokeCap, StrokeJoin.Companion.getMiter(), pathEffect, alpha, colorFilter, blendMode))
    }

    override fun drawLine(
        brush: Brush,
        start: Long,
        end: Long,
        strokeWidth: Float,
        strokeCap: Int,
        pathEffect: PathEffect?,
        alpha: Float,
        colorFilter: f_2?,
        blendMode: Int
    ) {
        drawParams.canvas.drawLine_Wko1d7g(start, end, configureStrokePaint(this, brush, strokeWidth, strokeCap, StrokeJoin.Companion.getMiter(), pathEffect, alpha, colorFilter, blendMode))
    }

    /**
     * Fetches the shared paint for style, then either lets the brush apply itself at the drawing
     * size and combined alpha or, with no brush, clears the shader, forces black and sets the
     * combined alpha. Filter, blend mode and filter quality are then synced. The returned object
     * is the shared cached paint, so it must be used before the next draw call reconfigures it.
     */
    fun createPaint(
        brush: Brush?,
        style: DrawStyle,
        alpha: Float,
        colorFilter: f_2?,
        blendMode: Int,
        filterQuality: Int
    ): Paint2 {
        val paint = getCachedPaint(style)

        if (brush != null) {
            // The brush receives the full drawing size from DrawScopeDefaults, so its geometry is
            // relative to the whole area, not to the shape being drawn.
            brush.applyTo(getSize_NH_jbRc(), paint, alpha * this.alpha)
        } else {
            if (paint.getShader() != null) {
                paint.setShader(null)
            }

            val currentColor = paint.getColor()
            val colors = Color.Companion
            // Forcing black without a brush gives image draws a neutral color whose only visible
            // effect is the alpha set next.
            if (!Color.areEqual(currentColor, colors.getBlack())) {
                paint.setColor(colors.getBlack())
            }

            paint.setAlpha(alpha * this.alpha)
        }

        if (paint.getColorFilter() != colorFilter) {
            paint.setColorFilter(colorFilter)
        }

        if (!d_2.G(paint.getBlendMode(), blendMode)) {
            paint.setBlendMode(blendMode)
        }

        if (!FilterQuality.areEqual(paint.getFilterQuality(), filterQuality)) {
            paint.setFilterQuality(filterQuality)
        }

        return paint
    }

    /**
     * The only draw path that passes the caller's filterQuality; every other path uses DrawScope's
     * default quality.
     */
    override fun drawImage(
        image: ImageBitmap,
        srcOffset: Long,
        srcSize: Long,
        dstOffset: Long,
        dstSize: Long,
        alpha: Float,
        style: DrawStyle,
        colorFilter: f_2?,
        blendMode: Int,
        filterQuality: Int
    ) {
        drawParams.canvas.drawImageRect_HPBpro0(image, srcOffset, srcSize, dstOffset, dstSize, createPaint(null, style, alpha, colorFilter, blendMode, filterQuality))
    }

    /**
     * Center is a packed offset handed to the canvas as is; style picks fill or stroke through
     * configureFillPaint.
     */
    override fun drawCircle(
        color: Long,
        radius: Float,
        center: Long,
        alpha: Float,
        style: DrawStyle,
        colorFilter: f_2?,
        blendMode: Int
    ) {
        drawParams.canvas.drawCircle_9KIMszo(center, radius, configureFillPaint(this, color, style, alpha, colorFilter, blendMode))
    }

    /**
     * Matches Fill.INSTANCE by equality and Stroke by type; any other DrawStyle throws
     * NoWhenBranchMatchedException. A new paint starts at the scope alpha, and the Stroke branch
     * then copies width, cap, miter limit, join and path effect from the style, writing each only
     * when it differs.
     */
    fun getCachedPaint(style: DrawStyle): Paint2 {
        when (style) {
            Fill.INSTANCE -> {
                val fillPaint =
                    this.fillPaint ?: PaintFactory.create().also {
                        it.setStyle(PaintingStyle.Companion.getFill())
                        this.fillPaint = it
                        // This alpha is the scope field, since getCachedPaint has no alpha
                        // parameter.
                        it.setAlpha(alpha)
                    }
                return fillPaint
            }

            is Stroke -> {

                val strokePaint =
                    this.strokePaint ?: PaintFactory.create().also {
                        it.setStyle(PaintingStyle.Companion.getStroke())
                        this.strokePaint = it
                        it.setAlpha(alpha)
                    }
                // Values left by an earlier stroke call stay unless this style differs, so every
                // stroke property is checked on each call.
                if (strokePaint.getStrokeWidth() != style.getWidth()) {
                    strokePaint.setStrokeWidth(style.getWidth())
                }
                if (!StrokeCap.areEqual(strokePaint.getStrokeCap(), style.getCap())) {
                    strokePaint.setStrokeCap(style.getCap())
                }
                if (strokePaint.getStrokeMiterLimit() != style.getMiter()) {
                    strokePaint.setStrokeMiterLimit(style.getMiter())
                }
                if (!StrokeJoin.areEqual(strokePaint.getStrokeJoin(), style.getJoin())) {
                    strokePaint.setStrokeJoin(style.getJoin())
                }
                strokePaint.getPathEffect()
                style.getPathEffect()
                if (strokePaint.getPathEffect() != style.getPathEffect()) {
                    style.getPathEffect()
                    strokePaint.setPathEffect(style.getPathEffect())
                }
                return strokePaint
            }

            else -> throw NoWhenBranchMatchedException()
        }
    }

    companion object {

        /**
         * Takes the stroke paint directly instead of via getCachedPaint, taking width, cap, join
         * and path effect from the arguments and fixing the miter limit at 4. Opacity is folded
         * into the color's alpha rather than set on the paint.
         */
        @JvmStatic
        fun configureStrokePaintWithColor(
            drawScope: CanvasDrawScope,
            color: Long,
            strokeWidth: Float,
            strokeCap: Int,
            strokeJoin: Int,
            pathEffect: PathEffect?,
            alpha: Float,
            colorFilter: f_2?,
            blendMode: Int
        ): Paint2 {
            val filterQuality = DrawScope.Companion.getDefaultFilterQuality()
            val strokePaint =
                drawScope.strokePaint ?: PaintFactory.create().also {
                    it.setStyle(PaintingStyle.Companion.getStroke())
                    drawScope.strokePaint = it
                    it.setAlpha(drawScope.alpha)
                }
            // At exactly 1.0 the color is used as given and no copy is made.
            val alphaScale = drawScope.alpha * alpha
            val colorWithOpacity =
                if (alphaScale != 1.0f) {
                    // Only the alpha component changes, multiplied by the scale: color alpha 0.8
                    // with scale 0.5 becomes 0.4.
                    Color.copy(color, Color.getAlpha(color) * alphaScale, 0.0f, 0.0f, 0.0f, 14, null)
                } else color
            if (!Color.areEqual(strokePaint.getColor(), colorWithOpacity)) {
                strokePaint.setColor(colorWithOpacity)
            }
            // The stroke paint may hold a brush shader from configureStrokePaint; removing it lets
            // the solid color show.
            if (strokePaint.getShader() != null) {
                strokePaint.setShader(null)
            }
            if (strokePaint.getColorFilter() != colorFilter) {
                strokePaint.setColorFilter(colorFilter)
            }
            if (!d_2.G(strokePaint.getBlendMode(), blendMode)) {
                strokePaint.setBlendMode(blendMode)
            }
            if (strokePaint.getStrokeWidth() != strokeWidth) {
                strokePaint.setStrokeWidth(strokeWidth)
            }
            // Lines carry no Stroke style to supply a miter limit, so a fixed 4 replaces any value
            // a styled stroke left behind.
            if (strokePaint.getStrokeMiterLimit() != 4.0f) {
                strokePaint.setStrokeMiterLimit(4.0f)
            }
            if (!StrokeCap.areEqual(strokePaint.getStrokeCap(), strokeCap)) {
                strokePaint.setStrokeCap(strokeCap)
            }
            if (!StrokeJoin.areEqual(strokePaint.getStrokeJoin(), strokeJoin)) {
                strokePaint.setStrokeJoin(strokeJoin)
            }
            strokePaint.getPathEffect()
            if (strokePaint.getPathEffect() != pathEffect) {
                strokePaint.setPathEffect(pathEffect)
            }
            if (!FilterQuality.areEqual(strokePaint.getFilterQuality(), filterQuality)) {
                strokePaint.setFilterQuality(filterQuality)
            }
            return strokePaint
        }

        /**
         * Color draws resolve their paint by style, so this also serves stroke styles. Combined
         * opacity goes into the color's alpha, and any shader from an earlier brush draw is
         * removed so the solid color shows.
         */
        @JvmStatic
        fun configureFillPaint(
            drawScope: CanvasDrawScope,
            color: Long,
            style: DrawStyle,
            alpha: Float,
            colorFilter: f_2?,
            blendMode: Int
        ): Paint2 {
            val filterQuality = DrawScope.Companion.getDefaultFilterQuality()
            val paint = drawScope.getCachedPaint(style)

            // Same alpha folding as configureStrokePaintWithColor: alpha 0.5 on a fully opaque
            // color yields alpha 0.5 in the paint color.
            val alphaScale = alpha * drawScope.alpha
            val colorWithOpacity =
                if (alphaScale != 1.0f) {
                    Color.copy(color, Color.getAlpha(color) * alphaScale, 0.0f, 0.0f, 0.0f, 14, null)
                } else color
            if (!Color.areEqual(
                    paint.getColor(),
                    colorWithOpacity
                )
            ) {
                paint.setColor(colorWithOpacity)
            }
            if (paint.getShader() != null) {
                paint.setShader(null)
            }

            if (paint.getColorFilter() != colorFilter) {
                paint.setColorFilter(colorFilter)
            }
            if (!d_2.G(paint.getBlendMode(), blendMode)) {
                paint.setBlendMode(blendMode)
            }
            if (!FilterQuality.areEqual(paint.getFilterQuality(), filterQuality)) {
                paint.setFilterQuality(filterQuality)
            }
            return paint
        }

        /**
         * Brush stroke for lines: the brush applies itself at the drawing size and combined alpha;
         * with a null brush only the paint alpha changes, and color and shader stay as earlier
         * calls left them. Stroke geometry comes from the arguments, with the miter limit fixed at
         * 4.
         */
        @JvmStatic
        fun configureStrokePaint(
            drawScope: CanvasDrawScope,
            brush: Brush?,
            strokeWidth: Float,
            strokeCap: Int,
            strokeJoin: Int,
            pathEffect: PathEffect?,
            alpha: Float,
            colorFilter: f_2?,
            blendMode: Int
        ): Paint2 {
            val filterQuality = DrawScope.Companion.getDefaultFilterQuality()
            val strokePaint =
                drawScope.strokePaint ?: PaintFactory.create().also {
                    it.setStyle(PaintingStyle.Companion.getStroke())
                    drawScope.strokePaint = it
                    it.setAlpha(drawScope.alpha)
                }
            if (brush != null) {
                brush.applyTo(drawScope.getSize_NH_jbRc(), strokePaint, alpha * drawScope.alpha)
            } else {
                strokePaint.setAlpha(alpha * drawScope.alpha)
            }
            if (strokePaint.getColorFilter() != colorFilter) {
                strokePaint.setColorFilter(colorFilter)
            }
            if (!d_2.G(strokePaint.getBlendMode(), blendMode)) {
                strokePaint.setBlendMode(blendMode)
            }
            if (strokePaint.getStrokeWidth() != strokeWidth) {
                strokePaint.setStrokeWidth(strokeWidth)
            }
            if (strokePaint.getStrokeMiterLimit() != 4.0f) {
                strokePaint.setStrokeMiterLimit(4.0f)
            }
            if (!StrokeCap.areEqual(strokePaint.getStrokeCap(), strokeCap)) {
                strokePaint.setStrokeCap(strokeCap)
            }
            if (!StrokeJoin.areEqual(strokePaint.getStrokeJoin(), strokeJoin)) {
                strokePaint.setStrokeJoin(strokeJoin)
            }
            strokePaint.getPathEffect()
            if (strokePaint.getPathEffect() != pathEffect) {
                strokePaint.setPathEffect(pathEffect)
            }
            if (!FilterQuality.areEqual(strokePaint.getFilterQuality(), filterQuality)) {
                strokePaint.setFilterQuality(filterQuality)
            }
            return strokePaint
        }

        /**
         * Adds DrawScope's default filter quality and delegates to createPaint, where style
         * decides fill or stroke and a null brush means black at the given alpha.
         */
        @JvmStatic
        fun createBrushFillPaint(
            drawScope: CanvasDrawScope,
            brush: Brush?,
            style: DrawStyle,
            alpha: Float,
            colorFilter: f_2?,
            blendMode: Int
        ): Paint2 {
            val filterQuality = DrawScope.Companion.getDefaultFilterQuality()

            return drawScope.createPaint(brush, style, alpha, colorFilter, blendMode, filterQuality)
        }
    }
}
