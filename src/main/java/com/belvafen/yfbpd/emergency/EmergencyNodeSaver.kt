/*
 * Serializes the nodes to JSON with Gson, writes them to the encrypted store and sets the
 * plain-MMKV INITIALIZED flag. If that throws, it writes the same JSON to plain MMKV instead, and
 * a second failure is only logged.
 */
package com.belvafen.yfbpd.emergency

import com.google.gson.Gson
import com.belvafen.yfbpd.storage.MmkvDataManager
import com.belvafen.yfbpd.util.LogUtils
import unnamed.ErrorLogger

internal class EmergencyNodeSaver {
    fun saveNodes(nodes: List<String>) {
        val json = Gson().toJson(nodes)
        try {
            MmkvDataManager.encryptedStore.putString("EMERGENCY_NODE_LIST", json)
            MmkvDataManager.userMmkv?.encode("EMERGENCY_NODE_LIST_INITIALIZED", true)
            LogUtils.info("MmkvDataManager saved emergency nodes to encrypted storage: ${nodes.size} nodes")
        } catch (e: Exception) {
            ErrorLogger.logError("MmkvDataManager failed to save emergency nodes: ", e.message, null)
            try {
                // This fallback uses the same key that loadNodes reads from plain MMKV, so a list
                // saved here is still found.
                MmkvDataManager.userMmkv?.encode("EMERGENCY_NODE_LIST", json)
                MmkvDataManager.userMmkv?.encode("EMERGENCY_NODE_LIST_INITIALIZED", true)
                LogUtils.warn("MmkvDataManager fallback to normal storage for emergency nodes")
            } catch (e: Exception) {
                ErrorLogger.logError("MmkvDataManager fallback save emergency nodes also failed: ", e.message, null)
            }
        }
    }
}
