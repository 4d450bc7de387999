/*
 * Declares lookup of a dimension value by a dynamic values descriptor.
 */
package com.belvania.fieldtrials.backend.db.models;

import com.belvania.fieldtrials.backend.db.models.helpers.DynamicValuesHelper;

interface DatasetDimensionContainer {
    Object getDimension(DynamicValuesHelper.Descriptor key);
}
