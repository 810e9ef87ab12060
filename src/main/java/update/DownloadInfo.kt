package update

/** Where an update is fetched from, and the file name it is kept under. */
class DownloadInfo(val url: String?, val fileName: String)
