package app.download

/**
 * Where FileSyncer learns which files the stored trials need (written from its caller). getFiles
 * are the files to keep and download, getNames the names of files still waiting for upload (kept
 * on disk, not downloaded), getOtherFiles the further downloadable files, newest first.
 */
interface ManifestSource {
    fun getFiles(): List<DownloadableFileModel>

    fun getNames(): List<String>

    fun getOtherFiles(): List<DownloadableFileModel>
}
