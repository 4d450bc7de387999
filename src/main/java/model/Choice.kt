package model

/**
 * One selectable choice shown by its image in views/ChoiceImageFullscreenView.kt; stableId is what a selection reports.
 */
data class Choice(
    val name: String,
    val imageUrl: String?,
    val description: String?,
    val stableId: String,
)
