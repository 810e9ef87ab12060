package shared

/** What the player plays: a local path or a web address with its headers. */
class VideoPlayItem {
    var videoId: String? = null
    var size: Long = 0
    var durationTime: Long = 0
    var thumbnailPath: String? = null
    var path: String? = null
    var type: Int = 0
    var title: String? = null
    var referrer: String? = null
    var header: String? = null
    var pageUrl: String? = null
}
