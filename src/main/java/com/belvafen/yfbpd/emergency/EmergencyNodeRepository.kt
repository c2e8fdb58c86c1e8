/*
 * Loads the emergency node list from the encrypted store, or from plain MMKV if the encrypted list
 * is empty or reading it throws. A list found only in plain MMKV is copied into the encrypted
 * store. The result is normalized, and it is saved back when normalization changed it. If nothing
 * usable is stored and neither store has ever held the list key, up to three bundled asset nodes
 * are seeded and saved; the INITIALIZED flag prevents seeding again.
 */
package com.belvafen.yfbpd.emergency

import android.content.res.AssetManager
import com.belvafen.yfbpd.YunbaoApplication
import com.belvafen.yfbpd.storage.MmkvDataManager
import com.belvafen.yfbpd.util.LogUtils
import java.io.BufferedReader
import java.io.InputStreamReader
import kotlin.text.Charsets

internal class EmergencyNodeRepository(
    marker: EmergencyNodeMarker,
    val store: EmergencyNodeSaver
) {
    fun loadNodes(): List<String> {
        val existing = try {
            val encryptedStore = MmkvDataManager.encryptedStore
            val encryptedJson = encryptedStore.getString("EMERGENCY_NODE_LIST", "")
            val encryptedNodes = MmkvDataManager.parseEmergencyNodes(encryptedJson)
            if (encryptedNodes.isNotEmpty()) {
                LogUtils.info("MmkvDataManager loaded emergency nodes from encrypted storage: ${encryptedNodes.size} nodes")
                // Marks the list as initialized, so a list emptied later is not reseeded from
                // assets.
                MmkvDataManager.userMmkv?.encode("EMERGENCY_NODE_LIST_INITIALIZED", true)
                encryptedNodes
            } else {
                val nonEncryptedJson = MmkvDataManager.userMmkv?.decodeString("EMERGENCY_NODE_LIST", "") ?: ""
                val nonEncryptedNodes = MmkvDataManager.parseEmergencyNodes(nonEncryptedJson)
                if (nonEncryptedNodes.isNotEmpty()) {
                    LogUtils.info("MmkvDataManager migrating emergency nodes to encrypted storage: ${nonEncryptedNodes.size} nodes")
                    // Copies the raw JSON as found; if normalization below changes it, the list is
                    // saved a second time.
                    encryptedStore.putString("EMERGENCY_NODE_LIST", nonEncryptedJson)
                    MmkvDataManager.userMmkv?.encode("EMERGENCY_NODE_LIST_INITIALIZED", true)
                }
                nonEncryptedNodes
            }
        } catch (e: Exception) {
            LogUtils.error("MmkvDataManager failed to read emergency nodes: ${e.message}")
            val fallbackJson = MmkvDataManager.userMmkv?.decodeString("EMERGENCY_NODE_LIST", "")
            MmkvDataManager.parseEmergencyNodes(fallbackJson)
        }
        val normalized = EmergencyNodePolicy.normalizeNodes(existing)
        if (normalized.isNotEmpty()) {
            // The list is rewritten only when normalization trimmed, dropped or cut entries; for
            // example, [" a", "a", "b"] becomes [a, b] and is saved.
            if (normalized != existing) {
                store.saveNodes(normalized)
            }
            return normalized
        }

        val initialized = MmkvDataManager.userMmkv?.decodeBool("EMERGENCY_NODE_LIST_INITIALIZED", false) ?: false
        // Returns an empty list without seeding once the list is initialized or a list key exists
        // in either store. A stored list of only blank entries is overwritten with the empty
        // normalized list.
        if (initialized || !isBundledSeedNeeded()) {
            if (existing.isNotEmpty()) {
                store.saveNodes(normalized)
            }
            return emptyList()
        }

        // Nothing was ever stored: seed from the nodes bundled in assets
        val assets: AssetManager = YunbaoApplication.application.assets
        val bundled = ArrayList<String>()
        // Files 1.txt to 3.txt are each read whole and trimmed. A missing, unreadable or blank
        // file is skipped, so fewer than three nodes may be seeded.
        for (index in 1..3) {
            val path = "emergency_nodes/$index.txt"
            val node = try {
                val text = BufferedReader(InputStreamReader(assets.open(path), Charsets.UTF_8)).use { it.readText() }
                val trimmed = text.trim()
                if (trimmed.isNotEmpty()) trimmed else null
            } catch (e: Exception) {
                LogUtils.error("EmergencyNodeStore failed to load bundled node $path: ${e.message}")
                null
            }
            if (node != null) {
                bundled.add(node)
            }
        }
        val seeded = EmergencyNodePolicy.normalizeNodes(bundled)
        if (seeded.isNotEmpty()) {
            store.saveNodes(seeded)
        }
        return seeded
    }

    private fun isBundledSeedNeeded(): Boolean {
        return try {
            val encryptedRaw = MmkvDataManager.encryptedStore.getString(
                "EMERGENCY_NODE_LIST",
                "__EMERGENCY_NODE_LIST_MISSING__"
            )
            // The sentinel default tells an absent key apart from a stored empty string, and any
            // stored value means no seeding.
            if (encryptedRaw != "__EMERGENCY_NODE_LIST_MISSING__") {
                false
            } else {
                val userMmkv = MmkvDataManager.userMmkv
                userMmkv == null || !userMmkv.containsKey("EMERGENCY_NODE_LIST")
            }
        } catch (e: Exception) {
            val userMmkv = MmkvDataManager.userMmkv
            userMmkv == null || !userMmkv.containsKey("EMERGENCY_NODE_LIST")
        }
    }
}
