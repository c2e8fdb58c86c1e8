/*
 * Pairs an OkHttp request body with an accompanying nValue string.
 */
package com.belvafen.yfbpd.model

import okhttp3.RequestBody

data class RequestData(val nValue: String, val body: RequestBody)
