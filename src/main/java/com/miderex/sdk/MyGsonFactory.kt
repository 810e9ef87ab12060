/*
 * Provides two shared Gson instances: a plain one, and a configured one that reads booleans
 * leniently and reshapes AllServers2 payloads. The AllServers2 adapter parses with the plain
 * instance, then splits every city entry listing several servers into one entry per server,
 * stamped with a group constant for the normal, premium, ads or VIP list it came from. The boolean
 * adapter accepts true/false text or the numbers 0 and 1 and yields null for anything else.
 */
package com.miderex.sdk

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.miderex.sdk.connection.model.AllServers2
import com.miderex.sdk.connection.model.CityWithOneServerVo
import com.miderex.sdk.exposed.model.Server
import java.lang.reflect.Type

class MyGsonFactory {
    companion object {
        /**
         * Has no adapters; AllServersTypeAdapter parses with it because parsing AllServers2
         * through gson would re-enter that adapter.
         */
        val originalGson: Gson by lazy { Gson() }

        val gson: Gson by lazy {
            // The boolean adapter is registered for the primitive boolean type only, so it governs
            // fields of that exact type.
            GsonBuilder()
                .registerTypeAdapter(Boolean::class.javaPrimitiveType, BooleanTypeAdapter())
                .registerTypeAdapter(AllServers2::class.java, AllServersTypeAdapter(originalGson))
                .create()
        }
    }

    /**
     * Takes the plain Gson through its constructor instead of using the context, which would route
     * AllServers2 back into this adapter.
     */
    class AllServersTypeAdapter(val originalGson: Gson) : JsonDeserializer<AllServers2?> {
        override fun deserialize(
            json: JsonElement, typeOfT: Type, context: JsonDeserializationContext
        ): AllServers2? {
            // Re-parses the element from its JSON text; a JSON null parses to null, and the whole
            // call then returns null.
            return (originalGson.fromJson<AllServers2>(
                json.toString(),
                object : TypeToken<AllServers2>() {}.type
            ))?.let { allServers ->
                /*付费服TAG*/
                allServers.premiumServers?.forEach { it.isPremium = true }
                // Rebuilds the object with each list flattened: a city holding servers A and B
                // becomes two entries sharing the city fields, one holding [A] and one holding
                // [B]. A city whose serversList is null contributes nothing, and a null source
                // list stays null.
                AllServers2(
                    allServers.code,
                    allServers.port,
                    allServers.normalServers?.flatMapTo(ArrayList()) { cityWithServers ->
                        cityWithServers.serversList?.map {
                            // The last argument tags the source group.
                            CityWithOneServerVo(
                                cityWithServers.cityId,
                                arrayListOf(it),
                                cityWithServers.cityName,
                                cityWithServers.nation,
                                cityWithServers.abbreviation,
                                cityWithServers.speedTestFilePath,
                                cityWithServers.isPremium,
                                Server.GROUP_NORMAL
                            )
                        } ?: emptyList()
                    },
                    allServers.premiumServers?.flatMapTo(ArrayList()) { cityWithServers ->
                        cityWithServers.serversList?.map {
                            // isPremium is true for these entries because the premium cities were
                            // flagged just before this rebuild.
                            CityWithOneServerVo(
                                cityWithServers.cityId,
                                arrayListOf(it),
                                cityWithServers.cityName,
                                cityWithServers.nation,
                                cityWithServers.abbreviation,
                                cityWithServers.speedTestFilePath,
                                cityWithServers.isPremium,
                                Server.GROUP_PREMIUM
                            )
                        } ?: emptyList()
                    },
                    allServers.adsServers?.flatMapTo(ArrayList()) { cityWithServers ->
                        cityWithServers.serversList?.map {
                            // Ads entries copy isPremium as parsed; only the group constant
                            // differs from the normal branch.
                            CityWithOneServerVo(
                                cityWithServers.cityId,
                                arrayListOf(it),
                                cityWithServers.cityName,
                                cityWithServers.nation,
                                cityWithServers.abbreviation,
                                cityWithServers.speedTestFilePath,
                                cityWithServers.isPremium,
                                Server.GROUP_ADS
                            )
                        } ?: emptyList()
                    },
                    allServers.vipServers?.flatMapTo(ArrayList()) { cityWithServers ->
                        cityWithServers.serversList?.map {
                            // VIP entries also copy isPremium as parsed, without the premium
                            // flagging.
                            CityWithOneServerVo(
                                cityWithServers.cityId,
                                arrayListOf(it),
                                cityWithServers.cityName,
                                cityWithServers.nation,
                                cityWithServers.abbreviation,
                                cityWithServers.speedTestFilePath,
                                cityWithServers.isPremium,
                                Server.GROUP_VIP
                            )
                        } ?: emptyList()
                    },
                    allServers.mcc,
                    allServers.time
                )
            }
        }
    }

    class BooleanTypeAdapter : JsonDeserializer<Boolean?> {
        override fun deserialize(
            json: JsonElement,
            typeOfT: Type,
            context: JsonDeserializationContext
        ): Boolean? {
            // asString throws for objects and arrays, which become null here; a JSON number
            // succeeds, e.g. 1 gives "1", failing the text test below and reaching the numeric
            // branch.
            val code = try {
                json.asString
            } catch (e: Exception) {
                null
            }
            // The match is case-sensitive, so "TRUE" goes on to the numeric parse and ends as
            // null.
            return if (code == "true" || code == "false") {
                code == "true"
            } else {
                // asInt also parses numeric strings, so "1" gives true and "0" gives false; text
                // like "yes" throws and becomes null.
                val number = try {
                    json.asInt
                } catch (e: Exception) {
                    null
                }
                // Only 0 and 1 map to a value; any other integer, such as 2, yields null.
                number?.let { if (it == 0) false else if (it == 1) true else null }
            }
        }
    }
}
