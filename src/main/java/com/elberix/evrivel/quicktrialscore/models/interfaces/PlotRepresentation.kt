/*
 * Identified plot whose treatment is exposed only as another identified entity.
 */
package com.elberix.evrivel.quicktrialscore.models.interfaces

interface PlotRepresentation : EntityWithId  {
    val treatmentValue: EntityWithId
}
