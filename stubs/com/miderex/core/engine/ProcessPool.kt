// Stand-in for the engine's process pool, which runs the native proxy client ("libbcde.so") as
// guarded processes. Each load leaves a process file in the pool's folder; killAll() removes the
// files of the processes that are left.
package com.miderex.core.engine

import java.io.File

class ProcessPool(private val dir: File) {
    fun load(library: String) {
        dir.mkdirs()
        File(dir, "$library.${System.nanoTime()}").createNewFile()
    }

    fun processes(): List<File> = dir.listFiles()?.toList().orEmpty()

    fun killAll(): Boolean = processes().all { it.delete() }
}
