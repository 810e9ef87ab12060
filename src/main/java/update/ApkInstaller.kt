package update

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import java.io.File

/** Hands a downloaded APK to the system's package installer. */
object ApkInstaller {
    private const val APK_TYPE = "application/vnd.android.package-archive"

    /** From Android 7 on, the installer reads the file through UpdateFileProvider. */
    fun install(context: Context, filePath: String) {
        val file = File(filePath)
        val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            FileProvider.getUriForFile(context, context.packageName + ".updateFileProvider", file)
        } else {
            Uri.fromFile(file)
        }
        context.startActivity(
            Intent(Intent.ACTION_VIEW).setDataAndType(uri, APK_TYPE)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
    }
}
