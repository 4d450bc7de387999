package app.error

import androidx.annotation.DrawableRes

/**
 * Content of the sync screen's error prompt: message and icon, the action run on confirm, whether
 * a retry is offered and whether the negative button shows.
 */
data class ErrorDialog(
    val message: String,
    val action: () -> Unit,
    @DrawableRes val icon: Int,
    val retry: Boolean,
    val negativeVisible: Boolean
)
