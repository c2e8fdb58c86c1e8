package com.belvafen.yfbpd.exception

/**
 * The server was reached but did not answer with a usable reply (non-2xx status).
 */
class ServerException(message: String) : Exception(message)
