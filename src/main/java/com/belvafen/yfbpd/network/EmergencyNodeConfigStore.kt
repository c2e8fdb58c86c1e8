package com.belvafen.yfbpd.network

import android.content.Context
import com.google.gson.JsonParser

/** Turns a stored emergency node into what startEmergencyV2Ray is given. */
object EmergencyNodeConfigStore {
    /** The node's config and the routing config (directConfigure) to run it with. */
    data class Launch(val v2rayConfig: String, val directConfigure: String)

    /** Null when the node's config is not a JSON object, so the node is skipped. */
    fun prepareLaunch(config: EmergencyV2rayConfig, context: Context, defaultSettings: String): Launch? {
        val isObject = runCatching { JsonParser.parseString(config.v2rayConfig).isJsonObject }.getOrDefault(false)
        return if (isObject) Launch(config.v2rayConfig, defaultSettings) else null
    }
}
