package norlavo

import android.graphics.Matrix
import androidx.annotation.VisibleForTesting

/**
 * Utilities to create CSS rules from NodeData values.
 */
object CssStyles {
    /**
     * Appended last, so these placeholder styles override earlier background and border
     * declarations.
     */
    private val DEFAULT_STYLES = mapOf(
        "background-color" to "#DEDFE2",
        "background-image" to "url(https://static.amplitude.com/onenav/static/img/image-not-supported.svg)",
        "background-size" to "clamp(64px, 20%, 80%)",
        "background-repeat" to "no-repeat",
        "background-position" to "center",
        "border" to "dotted",
        "border-width" to "2px",
        "border-color" to "red",
    )

    /**
     * Converts a map to a CSS rule.  The string given by postfix is appended to each value.
     */
    @VisibleForTesting
    internal fun toCss(attributes: Map<String, Any?>, postfix: String): String {
        // Null values are dropped. For example, {"a" to 4, "b" to null} with postfix "px" gives
        // "a:4px;".
        return attributes.entries.fold("") { css, (key, value) ->
            if (value != null) {
                css + "$key:$value$postfix;"
            } else {
                css
            }
        }
    }

    /**
     * Builds the CSS rule that applies an image encoded as a WEBP as the background of the elements with the given class.
     * The generated CSS rule will have the following default styles:
     * display: flex
     * align-items: stretch
     * justify-content: center
     * backgroundSize: contain
     * backgroundRepeat: none
     *
     * @param encodedImage - encoded image data
     * @param identifier - class name the rule applies to
     */
    @JvmSynthetic
    internal fun buildImageRule(encodedImage: EncodedImage, identifier: String): String {
        val baseRule = toInlineStyle(
            "display" to "flex",
            "align-items" to "stretch",
            "justify-content" to "center",
            "background-size" to "contain",
            "background-repeat" to "none",
        )
        val vectorRule = buildList<String> {
            // The light background is added only when the data equals this exact URL string.
            if (encodedImage.data == "https://static.amplitude.com/onenav/static/img/image-icon.svg") {
                add(toInlineStyle("background" to "#ebf5ff"))
            }
        }.joinToString("\n")
        return ".$identifier { background-image: url(data:image/webp;base64,${encodedImage.data}); $baseRule $vectorRule}"
    }

    /**
     * style attributes of a Styles instance as an inline CSS style.
     *
     * @param styles - vararg of Pairs of attribute names and values
     */
    @VisibleForTesting
    internal fun toInlineStyle(vararg styles: Pair<String, Any?>): String {
        // No pairs yield an empty string.
        if (styles.isEmpty()) {
            return ""
        }
        return toCss(styles.toMap(), "")
    }

    /**
     * Build the attributes map of a ElementNode from a NodeData.
     *
     * @param mobileNode - the NodeData for the node
     * @param imageContent - a list of ImageContent that will be appended to
     */
    @JvmSynthetic
    internal fun buildAttributes(mobileNode: NodeData, imageContent: ArrayList<ImageContent>): Map<String, Any?> {
        var skipCascadeTransform = false

        val customClasses: MutableList<String> = mutableListOf()

        val styles = mutableMapOf<String, Any?>(
            "background-color" to mobileNode.backgroundColor?.let { ColorFormatter.colorToString(it) },
            "opacity" to mobileNode.opacity,
        )

        // Negative margins shift the content back by its offset. For example, offsetX 10 gives
        // margin-left "-10px".
        if (mobileNode.offsetX != 0 || mobileNode.offsetY != 0) {
            styles["margin-top"] = "${-1 * mobileNode.offsetY}px"
            styles["margin-left"] = "${-1 * mobileNode.offsetX}px"
            skipCascadeTransform = true
        }

        if (null != mobileNode.zoom) {
            styles["zoom"] = mobileNode.zoom.toString()
        }

        if (mobileNode.isClipped) {
            // With an offset applied, the clip rectangle is placed at the offsets. Otherwise plain
            // overflow clipping is used.
            if (skipCascadeTransform) {
                styles["clip-path"] = "xywh(${mobileNode.offsetX}px ${mobileNode.offsetY}px ${mobileNode.clipWidth}px ${mobileNode.clipHeight}px)"
            } else {
                styles["overflow"] = "clip"
            }
        }

        // When set, these values get the "px" postfix. With every value null, nothing is emitted.
        val importantStyles = mutableMapOf<String, Any?>(
            "border-top-left-radius" to null,
            "border-top-right-radius" to null,
            "border-bottom-right-radius" to null,
            "border-bottom-left-radius" to null,
        )

        val baseCss = toInlineStyle(
            "position" to "absolute",
            "left" to "${mobileNode.left}px",
            "top" to "${mobileNode.top}px",
            "width" to "${mobileNode.width}px",
            "height" to "${mobileNode.height}px",
        )

        // A nonzero z-index is added to the style
        if (mobileNode.zIndex != 0f) {
            styles["z-index"] = mobileNode.zIndex.toInt()
        }

        val addStyles = mutableMapOf<String, Any?>()

        val transform = mobileNode.matrix
        // An identity matrix is skipped, so no transform is written.
        if (transform != null && !transform.isIdentity) {
            val values = FloatArray(9)
            transform.getValues(values)
            // Android [MSCALE_X, MSKEW_X, MTRANS_X,
            //          MSKEW_Y, MSCALE_Y, MTRANS_Y,
            //          MPERSP_0, MPERSP_1, MPERSP_2];
            //
            // CSS matrix expected: [a, b, c, d, tx, ty]
            //  most significant values
            // [matrix(a,b,c,d,tx,ty)]
            addStyles["transform"] = "matrix(" +
                "${values[Matrix.MSCALE_X]}, " +
                "${values[Matrix.MSKEW_Y]}, " +
                "${values[Matrix.MSKEW_X]}, " +
                "${values[Matrix.MSCALE_Y]}, " +
                "${values[Matrix.MTRANS_X]}, " +
                "${values[Matrix.MTRANS_Y]}" +
                ")"
            // The origin is the top-left corner, matching how Android matrices are applied.
            addStyles["transform-origin"] = "0 0"
        }

        if (mobileNode.imageUrl != null) {
            // Nodes showing the same image hash share one class name.
            val encodedImage = FieldView.hash(imageUrl = mobileNode.imageUrl)
            val key = "bg-${encodedImage.hash}"
            customClasses.add(key)
            imageContent.add(ImageContent(encodedImage, key))
            addStyles["background-repeat"] = "no-repeat"
            addStyles["background-position"] = "center"
            addStyles["background-size"] = "100% 100%"
        }

        // Later declarations win in CSS, so styles override addStyles, and DEFAULT_STYLES, when
        // enabled, override everything.
        var styleString = baseCss + toCss(addStyles, "") + toCss(importantStyles, "px") + toCss(styles, "")
        if (mobileNode.applyDefaultStyles) {
            styleString += toCss(DEFAULT_STYLES, "")
        }
        val baseBase = mapOf(
            "id" to mobileNode.elementId,
            "style" to styleString,
            "data-view-class" to mobileNode.viewClass,
            "mobile-id" to mobileNode.elementId,
            "data-resource-name" to mobileNode.resourceName
                ?.let { Dataset2.firstRegex.replace(it, Dataset2.replacement) }
                ?.let { Dataset2.secondRegex.replace(it, Dataset2.replacement) }
                ?.let { Dataset2.thirdRegex.replace(it, Dataset2.replacement) },
        )

        val iframeAttributes = if (mobileNode.tagName == "iframe") {
            mapOf("sandbox" to "allow-same-origin", "scrolling" to "no")
        } else {
            mapOf()
        }
        val customClassAttribute = if (customClasses.isNotEmpty()) {
            mapOf("class" to customClasses.joinToString(" "))
        } else {
            mapOf()
        }
        val dataHandlerAttribute = mobileNode.dataHandler?.let { mapOf("data-handler" to it) } ?: mapOf()
        // When maps are added together, later entries replace equal keys.
        return baseBase + iframeAttributes + customClassAttribute + dataHandlerAttribute
    }

    /**
     * Convert a NodeData tree to an ElementNode tree.
     * Traverses the NodeData tree to apply the styles and saves the image content to get rendered on the web.
     *
     * @param mobileNode - the NodeData for the node
     * @param imageContent - a list of ImageContent that will be appended to
     * @param addChildren - whether to add the children of the nodeData to the ElementNode
     */
    @JvmSynthetic
    internal fun buildNodeTree(
        mobileNode: NodeData,
        imageContent: ArrayList<ImageContent>,
        addChildren: Boolean,
    ): ElementNode {
        val childNodes: MutableList<ElementNode> = mutableListOf()
        // Children are built before this node's attributes, so imageContent is filled in
        // post-order.
        if (addChildren && mobileNode.children.isNotEmpty()) {
            for (child in mobileNode.children) {
                childNodes.add(buildNodeTree(child, imageContent, true))
            }
        }
        return ElementNode(
            id = mobileNode.nodeId,
            tagName = mobileNode.tagName,
            attributes = buildAttributes(mobileNode, imageContent),
            childNodes = childNodes,
        )
    }
}
