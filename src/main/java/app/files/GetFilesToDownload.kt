/*
 * Pairs a file name string with a URL string as a data class, so equal fields make equal values.
 */
package app.files

data class GetFilesToDownload(val fileName: String, val fileUrl: String)
