/*
 * Launches a fixed number of coroutines in the caller's scope, each collecting its own asFlow() of
 * one channel and passing every value to a shared handler. The returned jobs are the only handle
 * for cancelling or joining the workers.
 */
package com.meta.spatial.channels.patterns

import com.meta.spatial.channels.ObjectChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Fan-out pattern: Launch multiple workers that each collect messages from this channel's flow.
 *
 * @param workers Number of worker coroutines to spawn
 * @param scope CoroutineScope for worker execution
 * @param handler Handler invoked by each worker for every collected message
 * @return List of worker jobs (can be used for cancellation or joining)
 */
fun <T> ObjectChannel<T>.fanOut(
    workers: Int,
    scope: CoroutineScope,
    handler: suspend (T) -> Unit
): List<Job> {
    // Zero or negative counts throw IllegalArgumentException before any coroutine starts.
    require(workers > 0) { "workers must be positive" }

    // List(workers) runs the builder once per index, so workers = 3 yields three jobs in launch
    // order.
    return List(workers) {
        scope.launch {
            // collect suspends until this flow completes or the job is cancelled, so each job
            // stays active that long.
            asFlow().collect { message ->
                handler(message)
            }
        }
    }
}

/**
 * Fan-out pattern: Launch multiple workers that each collect messages from this channel's flow,
 * passing the worker's index along with each message.
 *
 * @param workers Number of worker coroutines to spawn
 * @param scope CoroutineScope for worker execution
 * @param handler Handler invoked by each worker, receives (workerId, message)
 * @return List of worker jobs (can be used for cancellation or joining)
 */
fun <T> ObjectChannel<T>.fanOutIndexed(
    workers: Int,
    scope: CoroutineScope,
    handler: suspend (workerId: Int, message: T) -> Unit
): List<Job> {
    require(workers > 0) { "workers must be positive" }

    // The list index becomes workerId, so ids run 0 to workers - 1, e.g. 0, 1, 2 for three.
    return List(workers) { workerId ->
        scope.launch {
            asFlow().collect { message ->
                handler(workerId, message)
            }
        }
    }
}
