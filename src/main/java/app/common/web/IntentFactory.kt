package app.common.web

import android.content.Intent
import android.net.MailTo
import android.net.Uri

object IntentFactory {
    /** A mail app's compose screen, filled from a mailto: link. */
    fun newEmailIntent(mailTo: MailTo): Intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + mailTo.to.orEmpty()))
        .putExtra(Intent.EXTRA_SUBJECT, mailTo.subject)
        .putExtra(Intent.EXTRA_TEXT, mailTo.body)
        .putExtra(Intent.EXTRA_CC, mailTo.cc)
}
