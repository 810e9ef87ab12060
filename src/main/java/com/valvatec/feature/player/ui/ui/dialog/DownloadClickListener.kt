/*
 * Shared single-instance click handler that looks up the download service on every click and calls
 * its onClickDownload when one is found.
 */
package com.valvatec.feature.player.ui.ui.dialog

import android.view.View
import z1.DownloadService
import app.lib.core.common.service.ServiceLocator

class DownloadClickListener : View.OnClickListener {
  companion object {
    val instance = DownloadClickListener()
  }

  override fun onClick(v: View?) {
    val downloadService = ServiceLocator.get(DownloadService::class.java)
    downloadService?.onClickDownload()
  }
}
