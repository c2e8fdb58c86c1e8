package com.belvafen.yfbpd.network

/**
 * How an emergency start ended: STARTED (key 31), NODE_UNUSABLE (key 32 with the remove-node flag,
 * or no answer in time: the next node is tried), START_ENVIRONMENT_FAILED (key 32 without it, or the
 * attempt was cleared: no further node is tried).
 */
enum class EmergencyStartResult {
    STARTED,
    NODE_UNUSABLE,
    START_ENVIRONMENT_FAILED
}
