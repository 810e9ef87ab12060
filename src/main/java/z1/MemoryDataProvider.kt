package z1

import com.google.gson.Gson
import com.miderex.sdk.MyGsonFactory

/** SDK state held in memory and handed to the service when it is bound. */
object MemoryDataProvider {
    @Volatile
    var hostProxyMode = 100

    @Volatile
    var usingNewAdsServer = false

    val gson: Gson
        get() = MyGsonFactory.gson
}
