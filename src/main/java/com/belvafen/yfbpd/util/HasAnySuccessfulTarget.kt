/*
 * Runs the check on every target at the same time and returns true as soon as any one returns
 * true. It returns false once all checks have failed, or right away for an empty list.
 */
package com.belvafen.yfbpd.util

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.selects.select

internal suspend fun CoroutineScope.hasAnySuccessfulTarget(
    normalizedTargets: List<NodeHealthCheckPolicy.HealthCheckTarget>,
    check: suspend (NodeHealthCheckPolicy.HealthCheckTarget) -> Boolean
): Boolean {
    val pendingChecks = normalizedTargets.map { target ->
        async {
            try {
                check(target)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (e: Exception) {
                false
            }
        }
    }.toMutableSet()

    try {
        while (pendingChecks.isNotEmpty()) {
            // Whichever pending check finishes first wins the select.
            val completed = select<Pair<Deferred<Boolean>, Boolean>> {
                pendingChecks.forEach { deferred ->
                    deferred.onAwait { success -> deferred to success }
                }
            }
            pendingChecks.remove(completed.first)
            if (completed.second) {
                return true
            }
        }
        return false
    } finally {
        // On an early true, the checks still running are cancelled.
        pendingChecks.forEach { deferred ->
            deferred.cancel()
        }
    }
}
