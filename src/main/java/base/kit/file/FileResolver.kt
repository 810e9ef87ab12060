package base.kit.file

import com.valvatec.pojo.file.HiFile
import java.io.File

object FileResolver {
    /** Where a vault file is stored. */
    fun resolve(file: HiFile) = File(file.path)
}
