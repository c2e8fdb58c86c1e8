/*
 * Holds one lazily created repository. removeNode reloads the list, drops every copy of the node,
 * then normalizes and saves the rest.
 */
package com.belvafen.yfbpd.emergency

internal object EmergencyNodeStore {
    val repository by lazy {
        EmergencyNodeRepository(EmergencyNodeMarker(), EmergencyNodeSaver())
    }

    fun removeNode(node: String) {
        val updated = repository.loadNodes().filterNot { it == node }
        repository.store.saveNodes(EmergencyNodePolicy.normalizeNodes(updated))
    }
}
