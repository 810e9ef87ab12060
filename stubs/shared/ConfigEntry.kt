package shared

import org.json.JSONObject

/** One section of the remote configuration (see ConfigCenter): values by name, or the caller's default. */
class ConfigEntry(private val values: JSONObject) {
    fun getString(name: String, default: String = "") = values.optString(name, default)
    fun getInt(name: String, default: Int) = values.optInt(name, default)
    fun getLong(name: String, default: Long) = values.optLong(name, default)
    fun getDouble(name: String, default: Double) = values.optDouble(name, default)
}
