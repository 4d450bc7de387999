/*
 * Recursively converts a decoded expression tree node and its children into the app's
 * derived-trait model.
 */
@file:JvmName("AbstractSyntaxTreeAPIModelKt")

package com.elberix.evrivel.quicktrialscore.networking.models.response

import com.elberix.evrivel.quicktrialscore.models.DerivedTraitModel

fun AbstractSyntaxTreeAPIModel.toDerivedTraitModel(): DerivedTraitModel {
    // Constants become strings via Double.toString, so 2.0 gives "2.0"; nulls stay null.
    return DerivedTraitModel(
        operation,
        constValue?.toString(),
        constUnit,
        plotDimensionAttribute?.toDimensionAttributeReferenceModel(),
        observationReference?.toObservationReferenceModel(),
        children.map { it.toDerivedTraitModel() }
    )
}
