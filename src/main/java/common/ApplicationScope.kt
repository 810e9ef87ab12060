package common

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope

/** The scope of work that lives as long as the app. */
object ApplicationScope : CoroutineScope by GlobalScope
