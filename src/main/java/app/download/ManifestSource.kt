package app.download

/**
 * Where FileSyncer learns which files the stored trials need; DownloadableFileRepository is the
 * implementation. getAllDownloadableFiles are the files the trials name (documents and
 * measurement pictures), getFinishedFiles the files of the stored facts and extras,
 * getSortedDownloadableFiles the facts' and extras' files with their stored times, newest first.
 * FileSyncer reads them as getFiles (download and keep), getNames (keep on disk) and
 * getOtherFiles (further downloads).
 */
interface ManifestSource {
    fun getAllDownloadableFiles(): List<DownloadableFileModel>

    fun getFinishedFiles(): List<GenericFileModel>

    fun getSortedDownloadableFiles(): List<DownloadableFileModel>

    fun getFiles(): List<DownloadableFileModel> = getAllDownloadableFiles()

    fun getNames(): List<String> = getFinishedFiles().map { it.name }

    fun getOtherFiles(): List<DownloadableFileModel> = getSortedDownloadableFiles()
}
