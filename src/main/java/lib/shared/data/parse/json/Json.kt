/*
 * Serializes any object to a JSON string with a new Gson.
 */
package lib.shared.data.parse.json

import com.google.gson.Gson

fun Any.toJson(): String = Gson().toJson(this)
