package lib.shared.framework.remote.config

import core.CommonEnv
import org.json.JSONObject
import shared.ConfigEntry
import java.io.File

/**
 * Stand-in for the remote-config server, which can't be reached here. It answers from the
 * configuration it is given: a JSON object of groups, each holding sections of values, either
 * passed to [update] or kept in the app's files as remote_config.json. A value it doesn't hold
 * gives the caller's default.
 */
object ConfigCenter {
    private var config: JSONObject? = null

    fun update(json: String) {
        config = JSONObject(json)
    }

    private fun config(): JSONObject = config ?: JSONObject(
        File(CommonEnv.getContext().filesDir, "remote_config.json").takeIf { it.exists() }?.readText() ?: "{}"
    ).also { config = it }

    fun getSection(group: String, key: String) = ConfigEntry(config().optJSONObject(group)?.optJSONObject(key) ?: JSONObject())

    fun getConfig(group: String, key: String) = getSection(group, key)

    fun getStore(group: String, key: String) = getSection(group, key)
}
