/*
 * A TypeToken subclass that keeps the ConnectionConfig type for Gson parsing.
 */
package z1

import com.google.gson.reflect.TypeToken
import com.miderex.sdk.connection.ConnectionConfig

class ConfigTypeToken : TypeToken<ConnectionConfig>()
