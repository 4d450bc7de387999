/*
 * Describes a banner's text, colour, visibility and optional buttons; the callbacks stay private
 * and are reached only through the two click methods.
 */
package com.belvania.fieldtrials.mvvm.ui.views.banner

class BannerData(
    val text: String,
    val visible: Boolean,
    val backgroundColor: Int,
    val negativeButtonText: String? = null,
    val positiveButtonText: String? = null,
    private val onNegativeButtonClicked: (() -> Unit)? = null,
    private val onPositiveButtonClicked: (() -> Unit)? = null
) {

    /**
     * Does nothing when no negative callback was given.
     */
    fun negativeButtonClicked() {
        onNegativeButtonClicked?.invoke()
    }

    /**
     * Does nothing when no positive callback was given.
     */
    fun positiveButtonClicked() {
        onPositiveButtonClicked?.invoke()
    }
}
