package com.belvafen.yfbpd.exception

/**
 * The server answered with a code other than 200; carries the server's message. Gson can leave
 * the message null when the reply lacks it.
 */
class BusinessException(message: String?) : Exception(message)
