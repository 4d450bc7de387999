/*
 * Describes a dataset belonging to a trial, with its display order.
 */
package com.elberix.evrivel.quicktrialscore.models

data class DatasetModel(
    val id: String,
    val trialId: String,
    val name: String,
    val code: String,
    val order: Int,
)
