package ui.theme

import androidx.compose.ui.graphics.Color

/** Trial row badge when all measurements are taken: the app's "done" colour (colors.xml). */
val BadgeCompleteColor = Color(0xFF43A047)

/** Trial row badge while measurements are missing: the app's "in_progress" colour (colors.xml). */
val BadgeIncompleteColor = Color(0xFFFFA000)
