/*
 * Returns Android's standard public directory names for documents, pictures and movies, each a
 * fixed Environment constant.
 */
package app.download

import android.os.Environment

class DirectoryNameProvider {
    fun getDocumentsDirectoryName(): String = Environment.DIRECTORY_DOCUMENTS
    fun getPicturesDirectoryName(): String = Environment.DIRECTORY_PICTURES
    fun getMoviesDirectoryName(): String = Environment.DIRECTORY_MOVIES
}
