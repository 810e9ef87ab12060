package com.valvatec.logic

import android.content.Intent
import com.pelvobex.cal.privacy.R

// TEMPORARY, for the wheel branch only: ShareHelper.kt (issue 6) doesn't compile yet, so it stays in
// excluded.sources and this file stands for it with its one member that the wheel calls, the same
// code as at the end of ShareHelper.kt. Delete this file once ShareHelper.kt is in the build.
object ShareHelper {
    /** The invite: shares a link to the app, through the chooser. */
    fun share(activity: android.app.Activity) {
        val link = "https://play.google.com/store/apps/details?id=${activity.packageName}"
        val intent = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.invite_text, link))
        activity.startActivity(Intent.createChooser(intent, null))
    }
}
