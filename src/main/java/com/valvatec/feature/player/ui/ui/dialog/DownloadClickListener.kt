package com.valvatec.feature.player.ui.ui.dialog

import android.view.View
import z1.DownloadService
import app.lib.core.common.service.ServiceLocator as ServiceManager

class DownloadClickListener : View.OnClickListener {
  companion object {
    val instance = DownloadClickListener()
  }

  override fun onClick(v: View?) {
    // When no DownloadService is registered, the click does nothing.
    val downloadService = ServiceManager.get(DownloadService::class.java)
    downloadService?.onClickDownload()
  }
}
