/*
 * Metadata for a file attached to a trial, keyed by integer ids.
 */
package app.models


data class TrialDocumentModel(
        val id: Int,
        val mimeType: String,
        val filename: String,
        val userFilename: String,
        val trialId: Int) : Model
