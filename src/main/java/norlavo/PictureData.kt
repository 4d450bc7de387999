package norlavo

import android.graphics.Picture
import androidx.compose.ui.geometry.Offset

/**
 * A recorded [Picture] together with its offset.
 */
public data class PictureData(val picture: Picture, val offset: Offset)
