package com.belvafen.yfbpd.exception

/**
 * The request did not reach the server or no reply came back (transport failure).
 */
class ClientException(message: String?, cause: Throwable?) : Exception(message, cause)
