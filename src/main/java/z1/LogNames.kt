package z1

/** Log tag of the DNS guard. */
object DnsGuardTag {
    const val instance = "DnsGuard"
}

/** Writes a host map entry as host=address. */
object HostEntryFormatter {
    val instance: (Map.Entry<String, String>) -> CharSequence = { "${it.key}=${it.value}" }
}
