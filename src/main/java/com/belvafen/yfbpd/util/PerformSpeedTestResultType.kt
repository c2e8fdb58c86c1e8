/*
 * Captures the generic list type so Gson can parse a JSON array into V2Ray speed results.
 */
package com.belvafen.yfbpd.util

import com.google.gson.reflect.TypeToken

class PerformSpeedTestResultType : TypeToken<List<SpeedTestManager.SpeedTestResultV2Ray>>()
