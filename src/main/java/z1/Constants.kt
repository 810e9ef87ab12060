package z1

object Constants {
    /** Subtitle file extensions the subtitle picker accepts. */
    val SUBTITLE_FILE_TYPE = arrayOf("srt", "ass", "ssa", "vtt", "smi", "sub")
}
