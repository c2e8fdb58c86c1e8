/*
 * Captures the generic list type so Gson can parse a JSON array into LineNodeData entries.
 */
package com.belvafen.yfbpd.util

import com.google.gson.reflect.TypeToken

class ProcessLineDataListResultType : TypeToken<List<SpeedTestManager.LineNodeData>>()
