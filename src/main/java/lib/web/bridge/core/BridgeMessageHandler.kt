package lib.web.bridge.core

import core.bridge.web.api.BridgeCallback
import e.f.b.a.a
import e.f.b.a.d_2

/** A bridge handler written as (data, callback): the callback sends its answer back to the page. */
fun interface BridgeMessageHandler : a {
    fun handle(data: String, callback: BridgeCallback)

    override fun a(data: String?, function: d_2?) = handle(data.orEmpty(), BridgeCallback { function?.a(it) })
}
