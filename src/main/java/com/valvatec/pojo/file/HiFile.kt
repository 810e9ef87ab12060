package com.valvatec.pojo.file

/** A file kept in the vault: where it is stored and the name it is shown and shared under. */
class HiFile(val path: String, private val name: String) {
    fun getName() = name
}
