// Stands in for the coroutine library's dispatcher holder under the renamed name that
// BrowserHomeVM imports; b() is the dispatcher for blocking work.
package g.a

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

object x0 {
    fun b(): CoroutineDispatcher = Dispatchers.IO
}
