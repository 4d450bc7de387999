/*
 * Converts a dimension meta response into the app's DimensionMetaModel.
 */
@file:JvmName("DimensionMetaResponseKt")

package com.elberix.evrivel.quicktrialscore.networking.models.response

import com.elberix.evrivel.quicktrialscore.models.DimensionMetaModel

/**
 * The Int id becomes its decimal string, for example 42 becomes "42", and a null slug becomes an
 * empty string.
 */
fun DimensionMetaResponse.toDimensionMetaModel(): DimensionMetaModel =
    DimensionMetaModel(
        this.id.toString(),
        this.name,
        this.slug ?: "",
        this.isDate
    )
