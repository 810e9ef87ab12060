// Stands in for the JS bridge library's handler, callback and web-view types, under the renamed
// names that VaultWebView imports (the names are kept as the code gives them, nothing is decoded).
package e.f.b.a

/** A handler of one message from the page: its data, and where its answer goes. */
interface a {
    fun a(data: String?, function: d_2?)
}

/** Where an answer to a message goes. */
interface d_2 {
    fun a(data: String?)
}

/** A web view that can send messages to its page. */
interface f_2 {
    fun send(data: String)
    fun send(data: String, callback: d_2?)
}

/** A web view that carries a bridge. */
interface h_2
