// Stands in for the JsBridge library's helper: it passes JSON messages between the page's
// WebViewJavascriptBridge object (injected when a page has loaded) and the registered handlers.
package com.github.lzyzsd.jsbridge

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.json.JSONObject

@SuppressLint("JavascriptInterface", "AddJavascriptInterface")
class BridgeHelper(private val webView: WebView) {
    private val handlers = HashMap<String, BridgeHandler>()
    private var defaultHandler: BridgeHandler? = null
    private val answers = HashMap<String, CallBackFunction>()
    private var lastId = 0
    private val main = Handler(Looper.getMainLooper())

    init {
        webView.addJavascriptInterface(Inbox(), "VaultBridge")
    }

    /** Calls a handler of the page. */
    fun callHandler(handlerName: String, data: String?, cb: CallBackFunction?) = toPage(JSONObject().put("handlerName", handlerName), data, cb)

    fun setDefaultHandler(handler: BridgeHandler) {
        defaultHandler = handler
    }

    fun registerHandler(handlerName: String, handler: BridgeHandler) {
        handlers[handlerName] = handler
    }

    fun unregisterHandler(handlerName: String) {
        handlers.remove(handlerName)
    }

    /** Sends data to the page's default handler. */
    fun send(data: String, cb: CallBackFunction?) = toPage(JSONObject(), data, cb)

    /** The page side of the bridge goes in once the page has loaded. */
    fun onProgressChanged(progress: Int) {
        if (progress == 100) webView.evaluateJavascript(PAGE_SIDE, null)
    }

    private fun toPage(message: JSONObject, data: String?, cb: CallBackFunction?) {
        if (cb != null) {
            val id = "native_${++lastId}"
            answers[id] = cb
            message.put("callbackId", id)
        }
        send(message.put("data", data))
    }

    private fun send(message: JSONObject) =
        webView.evaluateJavascript("WebViewJavascriptBridge._handleMessageFromNative(${JSONObject.quote(message.toString())})", null)

    /** A message from the page: the answer to one of ours, or a call of one of our handlers. */
    private fun fromPage(json: String) {
        val message = JSONObject(json)
        if (message.has("responseId")) {
            answers.remove(message.getString("responseId"))?.onCallBack(message.optString("responseData"))
            return
        }
        val handler = handlers[message.optString("handlerName")] ?: defaultHandler ?: return
        val callbackId = message.optString("callbackId")
        val data = message.opt("data")?.takeIf { it != JSONObject.NULL }?.toString().orEmpty()
        handler.handler(data, object : CallBackFunction {
            override fun onCallBack(data: String) {
                if (callbackId.isNotEmpty()) send(JSONObject().put("responseId", callbackId).put("responseData", data))
            }
        })
    }

    /** What the page calls; messages are handled on the main thread. */
    inner class Inbox {
        @JavascriptInterface
        fun postMessage(json: String) {
            main.post { fromPage(json) }
        }
    }

    companion object {
        private const val PAGE_SIDE = """(function(){if(window.WebViewJavascriptBridge)return;var n=0,cbs={},hs={};
function post(m){VaultBridge.postMessage(JSON.stringify(m))}
window.WebViewJavascriptBridge={registerHandler:function(h,f){hs[h]=f},
callHandler:function(h,d,c){var m={handlerName:h,data:d};if(c){m.callbackId='page_'+(++n);cbs[m.callbackId]=c}post(m)},
_handleMessageFromNative:function(s){var m=JSON.parse(s);if(m.responseId){var c=cbs[m.responseId];delete cbs[m.responseId];if(c)c(m.responseData);return}
var f=hs[m.handlerName];if(f)f(m.data,function(r){if(m.callbackId)post({responseId:m.callbackId,responseData:r})})}};
document.dispatchEvent(new Event('WebViewJavascriptBridgeReady'))})()"""
    }
}
