/*
 * Pairs a picture measurement item with the File resolved for it; either may be null, so callers
 * check each.
 */
package com.belvania.fieldtrials.backend.db.models

import app.models.SinglePictureMeasurementValueItem
import java.io.File

data class SinglePictureMeasurementValueItemWrapper(
    var item: SinglePictureMeasurementValueItem?,
    var resolvedFile: File?
)
