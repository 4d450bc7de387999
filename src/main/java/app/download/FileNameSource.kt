package app.download

/**
 * The names of the files the app keeps on the device (written from its implementer FileManager,
 * whose fileNames() lists the Pictures, Documents and Movies directories, each name once).
 */
interface FileNameSource {
    fun fileNames(): List<String>
}
