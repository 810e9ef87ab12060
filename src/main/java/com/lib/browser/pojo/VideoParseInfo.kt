package com.lib.browser.pojo

/** A video found on a web page: its files to download or play; [duration] is in seconds. */
class VideoParseInfo(
    var title: String?,
    var pageUrl: String?,
    var thumbnail: String?,
    var duration: Long,
    var cover: String?,
    var files: List<VideoParseFile>,
)

/** One file of a found video, with the request headers the site needs. */
class VideoParseFile(
    val id: String,
    val url: String,
    val title: String?,
    val format: String?,
    val headers: Map<String, String>? = null,
)
