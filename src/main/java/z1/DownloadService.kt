package z1

/** The host's download page, registered with the ServiceLocator; the player's "go download" prompt opens it. */
interface DownloadService {
    fun onClickDownload()
}
