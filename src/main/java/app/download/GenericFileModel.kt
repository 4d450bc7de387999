/*
 * Holds the name and address of a file to download.
 */
package app.download

data class GenericFileModel(
    val name: String,
    val url: String
)
