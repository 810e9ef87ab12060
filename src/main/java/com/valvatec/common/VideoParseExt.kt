package com.valvatec.common

import com.lib.browser.pojo.VideoParseFile
import shared.DownloadRequest

fun VideoParseFile.headerMap(): Map<String, String>? = headers

/** Headers as the player takes them, one "name: value" a line. */
fun Map<String, String>.toHeader() = entries.joinToString("\r\n") { "${it.key}: ${it.value}" }

fun VideoParseFile.toDownloadRequest() = DownloadRequest(url, headers)
