package com.belvafen.yfbpd.exception

/**
 * The server answered 6666: this login was replaced by a newer one (kicked).
 */
class BusinessKickedException(message: String?) : Exception(message)
