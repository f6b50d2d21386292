/*
 * DownloadHandle tracks a single download request, holding its current state, a cancel flag and a
 * future that completes when the download ends. All state changes go through transitionTo, which
 * takes a lock so that only the first Ready or Failed state is accepted and nothing is accepted
 * after it. The listener is then called, and after that the future is completed.
 */
package com.meta.spatial.runtime

import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Public handle for managing a download operation.
 */
public class DownloadHandle(
    public val request: DownloadRequest,
) {
    /**
     * Only transitionTo writes this, under the lock; Volatile lets other threads read the latest
     * value without taking the lock.
     */
    @Volatile public var state: DownloadState = DownloadState.Idle
        internal set

    public val future: CompletableFuture<File> = CompletableFuture()

    private val cancelled = AtomicBoolean(false)

    private val terminated = AtomicBoolean(false)

    /** Makes the terminal check and the state update atomic. */
    private val transitionLock = Any()


    /**
     * User-provided callback invoked on every accepted state transition.
     */
    @Volatile public var onStateChanged: ((DownloadState) -> Unit)? = null

    /**
     * Cancel this download.
     */
    public fun cancel() {
        // This only sets the flag and does not change the state or complete the future, so the
        // code driving the download must check isCancelled.
        cancelled.set(true)
    }

    public val isTerminated: Boolean
        get() = terminated.get()

    public val isCancelled: Boolean
        get() = cancelled.get()

    /**
     * Transition to a new state. Thread-safe for terminal transitions.
     * Once a terminal state (Ready or Failed) is reached, all subsequent
     * transition attempts are silently rejected.
     */
    internal fun transitionTo(newState: DownloadState) {
        val isTerminal = newState is DownloadState.Ready || newState is DownloadState.Failed

        synchronized(transitionLock) {
            if (isTerminal) {
                // Only the first terminal state gets past this check. For example, a Failed that
                // arrives after Ready returns here and leaves the state and future unchanged.
                if (!terminated.compareAndSet(false, true)) return
            } else {
                // Reject non-terminal transitions after terminated is set
                if (terminated.get()) return
            }
            state = newState
        }

        // Notify listener outside lock.
        // Wrap in try-catch so a throwing listener doesn't skip future completion.
        try {
            onStateChanged?.invoke(newState)
        } catch (t: Throwable) {
            System.err.println("PakDownloadManager: onStateChanged listener threw for state=$newState: $t")
        }

        // A terminal call that reaches this point is the one that won, so the future is completed
        // at most once from here.
        when (newState) {
            is DownloadState.Ready -> future.complete(newState.file)
            is DownloadState.Failed -> future.completeExceptionally(
                PakDownloadException(newState.error),
            )
            else -> { /* non-terminal — listener already notified above */ }
        }
    }
}
