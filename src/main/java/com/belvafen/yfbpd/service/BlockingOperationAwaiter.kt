package com.belvafen.yfbpd.service

import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Runs a blocking call on its own thread and waits at most timeoutMs for it. Returns false when it
 * has not finished by then; the call is left running. An exception thrown by the call is rethrown.
 */
object BlockingOperationAwaiter {
    fun await(timeoutMs: Long, block: () -> Unit): Boolean {
        val task = FutureTask { block() }
        Thread(task, "BlockingOperationAwaiter").apply { isDaemon = true }.start()
        return try {
            task.get(timeoutMs, TimeUnit.MILLISECONDS)
            true
        } catch (e: TimeoutException) {
            false
        } catch (e: ExecutionException) {
            throw e.cause ?: e
        }
    }
}
