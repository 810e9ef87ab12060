package shared

import android.graphics.Bitmap

/** An installed app as a list shows it. */
class AppItemInfo(val packageName: String, val appName: String, val icon: Bitmap?)
