/*
 * Holds the start and stop signals for at most one recovery attempt at a time, keyed by a request
 * id, so that coroutines waiting on an attempt can always be released. Registering a new attempt
 * settles and replaces the previous one. completeStart, completeStop and clearAttempt act only
 * when their id matches the current attempt, so late callbacks from a replaced attempt are
 * ignored. Every read and write of the current attempt happens under one lock.
 */
package com.belvafen.yfbpd.network

import kotlinx.coroutines.CompletableDeferred

internal class EmergencyRecoverySignalRegistry {
    /**
     * Pairs a request id with two one-shot deferreds; each can complete only once, and later
     * complete calls have no effect.
     */
    data class AttemptSignals(
        val requestId: Long,
        val startSignal: CompletableDeferred<EmergencyStartResult>,
        val stopSignal: CompletableDeferred<Unit>
    )

    private val lock = Any()
    /**
     * Null before any registration and after a matching clearAttempt.
     */
    private var currentAttempt: AttemptSignals? = null

    /** Makes a new attempt the current one; a replaced attempt is completed so no waiter hangs. */
    fun registerAttempt(requestId: Long): AttemptSignals {
        val attempt = AttemptSignals(requestId, CompletableDeferred(), CompletableDeferred())
        synchronized(lock) {
            currentAttempt?.let(::completeAttempt)
            currentAttempt = attempt
        }
        return attempt
    }

    fun completeStop(requestId: Long) {
        synchronized(lock) {
            val attempt = currentAttempt ?: return
            if (attempt.requestId != requestId) return
            // Stopping completes only the stop signal; the start signal stays open until
            // completeStart or clearAttempt.
            attempt.stopSignal.complete(Unit)
        }
    }

    fun clearAttempt(requestId: Long) {
        synchronized(lock) {
            val attempt = currentAttempt ?: return
            if (attempt.requestId != requestId) return
            // For example, if the attempt has no start result yet, its waiters receive
            // START_ENVIRONMENT_FAILED before the attempt is forgotten.
            completeAttempt(attempt)
            currentAttempt = null
        }
    }

    fun completeStart(requestId: Long, result: EmergencyStartResult) {
        synchronized(lock) {
            val attempt = currentAttempt ?: return
            if (attempt.requestId != requestId) return
            // The first result wins, so a second completeStart for the same id is dropped.
            if (!attempt.startSignal.isCompleted) {
                attempt.startSignal.complete(result)
            }
        }
    }

    companion object {
        /**
         * Shared fallback for replacement and clearing: an unset start becomes
         * START_ENVIRONMENT_FAILED and the stop is completed, so both awaits return.
         */
        private fun completeAttempt(attempt: AttemptSignals) {
            if (!attempt.startSignal.isCompleted) {
                attempt.startSignal.complete(EmergencyStartResult.START_ENVIRONMENT_FAILED)
            }
            if (!attempt.stopSignal.isCompleted) {
                attempt.stopSignal.complete(Unit)
            }
        }
    }
}
