package base.kit.io

import android.content.Context
import java.io.File

object FileUtils {
    fun createFile(context: Context, file: File) = file.createNewFile()

    /** Writes the readable content of a vault file to [target]. */
    fun copyFile(context: Context, source: File, target: File) {
        source.copyTo(target, overwrite = true)
    }
}
