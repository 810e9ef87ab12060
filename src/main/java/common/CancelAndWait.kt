package common

import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin

suspend fun Job.cancelAndWait() = cancelAndJoin()
