/*
 * Row type pairing a file's id with its filename for upload.
 */
package app.trial3

data class GetFilesToUploadForTrial(public val id: String, public val filename: String)
