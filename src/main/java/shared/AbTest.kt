package shared

import android.content.Context
import core.CommonEnv
import kotlin.random.Random

/** The install's A/B bucket, 0 to 99, drawn once and kept. */
object AbTest {
    val config get() = this

    fun variant(): Int {
        val store = CommonEnv.getContext().getSharedPreferences("ab_test", Context.MODE_PRIVATE)
        return store.getInt("variant", -1).takeIf { it >= 0 }
            ?: Random.nextInt(100).also { store.edit().putInt("variant", it).apply() }
    }
}
