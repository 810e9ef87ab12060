package core.bridge.web.api

/** The answer to one message from the page. */
fun interface BridgeCallback {
    fun onResult(data: String)

    fun respond(data: String) = onResult(data)
}
