/*
 * Trims entries, drops blank ones and later duplicates, and keeps at most the first three in their
 * original order.
 */
package com.belvafen.yfbpd.emergency

internal object EmergencyNodePolicy {
    fun normalizeNodes(nodes: List<String>): List<String> {
        val filtered = nodes
            .map(String::trim)
            .filter(String::isNotEmpty)
        return filtered.distinct().take(3)
    }

}
