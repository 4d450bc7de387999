/*
 * A VideoView whose measured size follows a video size set from outside: onMeasure starts from the
 * layout's default size, then trims either the width or the height so the view keeps the stored
 * aspect ratio.
 */
package com.belvania.fieldtrials.overview.edit

import android.content.Context
import android.util.AttributeSet
import android.widget.VideoView

class ResizableVideoView @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null, defStyle: Int = 0) : VideoView(context, attributeSet, defStyle) {

    private var videoWidth: Int = 0
    private var videoHeight: Int = 0

    /**
     * Until both values are positive, onMeasure keeps the plain default size.
     */
    fun setVideoSize(width: Int, height: Int) {
        videoWidth = width
        videoHeight = height
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var width = getDefaultSize(videoWidth, widthMeasureSpec)
        var height = getDefaultSize(videoHeight, heightMeasureSpec)
        // Shrink one side so the view keeps the video's aspect ratio
        if (videoWidth > 0 && videoHeight > 0) {
            // Compares the two ratios by cross-multiplying. For example, a 1920x1080 video in a
            // 1000x1000 space gives 1920000 > 1080000, so the height becomes 1000*1080/1920 = 562.
            if (videoWidth * height > width * videoHeight) {
                height = width * videoHeight / videoWidth
            } else if (videoWidth * height < width * videoHeight) {
                width = height * videoWidth / videoHeight
            }
        }
        setMeasuredDimension(width, height)
    }
}
