/*
 * Identified entity that exposes the dimension meta record it refers to.
 */
package com.elberix.evrivel.quicktrialscore.models.interfaces

interface DatasetDimensionMetaRepresentation : EntityWithId {
    val dimensionMetaValue: DimensionMetaRepresentation
}
