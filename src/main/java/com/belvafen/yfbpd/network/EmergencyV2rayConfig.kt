package com.belvafen.yfbpd.network

/** A stored emergency node: its whole v2ray config. */
data class EmergencyV2rayConfig(val v2rayConfig: String)
