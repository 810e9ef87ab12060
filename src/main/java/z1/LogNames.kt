package z1

/** Writes a host map entry as host=address. */
object HostEntryFormatter {
    val instance: (Map.Entry<String, String>) -> CharSequence = { "${it.key}=${it.value}" }
}
