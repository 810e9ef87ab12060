/*
 * Builds a log message from the old process file's name, leaving out its directory path.
 */
package com.miderex.core

import java.io.File

class OldProcessLog(private val file: File) : () -> String {
    override fun invoke(): String {
        return "old process is=${file.name}"
    }
}
