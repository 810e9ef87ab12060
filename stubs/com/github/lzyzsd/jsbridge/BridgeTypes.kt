// Stands in for the JsBridge library's handler, callback and web-view types.
package com.github.lzyzsd.jsbridge

/** A handler of one message from the page: its data, and where its answer goes. */
fun interface BridgeHandler {
    fun handler(data: String, function: CallBackFunction)
}

/** Where an answer to a message goes. */
fun interface CallBackFunction {
    fun onCallBack(data: String)
}

/** A web view that can send messages to its page. */
interface WebViewJavascriptBridge {
    fun send(data: String)
    fun send(data: String, callback: CallBackFunction?)
}

/** A web view that carries a bridge. */
interface IWebView
