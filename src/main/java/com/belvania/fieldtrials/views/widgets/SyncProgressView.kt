package com.belvania.fieldtrials.views.widgets

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.belvania.fieldtrials.R

/**
 * A row of numbered step markers for the sync screens (fragment_sync). Steps before the current
 * one show as done, the current one as in progress (or as failed after an error), later ones as
 * not reached; once the sync is complete every step shows as done.
 */
class SyncProgressView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private var numberOfSteps = 0
    private var isComplete = false
    private var isFailed = false
    private var currentStep = 0

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
    }

    /**
     * Builds one marker per step; the last state given to updateState is drawn again.
     */
    fun setSyncVersionNumberOfSteps(steps: Int) {
        numberOfSteps = steps
        removeAllViews()
        val size = (MARKER_SIZE_DP * resources.displayMetrics.density).toInt()
        val margin = (MARKER_MARGIN_DP * resources.displayMetrics.density).toInt()
        for (step in 1..steps) {
            val marker = TextView(context).apply {
                text = step.toString()
                gravity = Gravity.CENTER
                setTextColor(ContextCompat.getColor(context, android.R.color.white))
            }
            addView(marker, LayoutParams(size, size).apply { setMargins(margin, margin, margin, margin) })
        }
        render()
    }

    /**
     * step counts from 1 (0 = not started). A failure marks the current step, or the first one
     * when no step has started.
     */
    fun updateState(isComplete: Boolean, isFailed: Boolean, step: Int) {
        this.isComplete = isComplete
        this.isFailed = isFailed
        this.currentStep = step
        render()
    }

    private fun render() {
        for (index in 0 until childCount) {
            val step = index + 1
            val failedStep = if (currentStep > 0) currentStep else 1
            val colorRes = when {
                isComplete -> R.color.done
                isFailed && step == failedStep -> R.color.error
                step < currentStep -> R.color.done
                step == currentStep && !isFailed -> R.color.in_progress
                else -> R.color.status_none
            }
            getChildAt(index).background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(ContextCompat.getColor(context, colorRes))
            }
        }
    }

    private companion object {
        const val MARKER_SIZE_DP = 28
        const val MARKER_MARGIN_DP = 8
    }
}
