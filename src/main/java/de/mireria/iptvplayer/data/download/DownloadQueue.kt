/*
 * Runs queued download-start actions strictly one after another on a background coroutine and
 * publishes the queue as a StateFlow. The loop starts when the object is first used. enqueue
 * appends an item to a concurrent deque and to the entry list. processLoop runs the item at the
 * head, drops its entry and polls the backend through waitUntilFinished, and only then removes the
 * item so the next one can start. Failures leave an error text on the entry.
 */
package de.mireria.iptvplayer.data.download

import de.mireria.iptvplayer.data.net.RecordingApi
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Serializes download starts so that only one recording is being downloaded at a time. A
 * download is considered "done" once its recording has left the active list on the backend.
 */
object DownloadQueue {

    /**
     * The label is both the displayed text and the key matched against channel names while
     * waiting; the value returned by start is ignored.
     */
    private class PendingItem(
        val id: String,
        val label: String,
        val start: suspend () -> Any?
    )

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val pending = ConcurrentLinkedDeque<PendingItem>()

    /**
     * Holds queued items plus items whose start failed, which keep their entry with an error set.
     */
    private val _entries = MutableStateFlow<List<QueuedDownload>>(emptyList())
    val entries: StateFlow<List<QueuedDownload>> = _entries.asStateFlow()

    init {
        scope.launch { processLoop() }
    }

    fun enqueue(label: String, start: suspend () -> Unit) {
        // A random id keeps two downloads with the same label apart, so cancel removes only the
        // intended one.
        val id = UUID.randomUUID().toString()
        pending.addLast(PendingItem(id, label, start))
        _entries.update { it + QueuedDownload(id, label) }
    }

    fun cancel(id: String) {
        // Only drops the item from the queue; a download that is already running is not
        // stopped by this.
        pending.removeIf { it.id == id }
        // An unknown id leaves both the deque and the list unchanged.
        _entries.update { it.filterNot { e -> e.id == id } }
    }

    private suspend fun processLoop() {
        while (true) {
            // peekFirst keeps the running item at the head, so the next item cannot start until
            // the remove at the end of the iteration.
            val item = pending.peekFirst()
            if (item == null) {
                // When the queue is empty, it is checked again once per second.
                delay(1000)
                continue
            }
            try {
                item.start()
            } catch (e: Exception) {
                markFailed(item, e)
                // The entry is not removed here, so a failed item stays visible with its error
                // until cancel is called.
                pending.remove(item)
                continue
            }
            // Now downloading: leave the "waiting" list and poll until the recording is gone
            // from the active list.
            try {
                _entries.update { it.filterNot { e -> e.id == item.id } }
                waitUntilFinished(item.label)
            } catch (e: Exception) {
                // Safety net: the failure is marked on the entry and the loop keeps running.
                markFailed(item, e)
            }
            pending.remove(item)
        }
    }

    private fun markFailed(item: PendingItem, e: Exception) {
        _entries.update { current ->
            current.map {
                if (it.id == item.id) {
                    it.copy(error = e.message ?: "Unbekannter Fehler")
                } else {
                    it
                }
            }
        }
    }

    /**
     * Waits until the recording has left the active list on the backend. Recordings are
     * matched by [label] against the channel name.
     */
    private suspend fun waitUntilFinished(label: String) {
        var sawActive = false
        var consecutiveMissing = 0
        while (true) {
            // Waiting comes before each poll, so a recording that never appears is given up after
            // 5 × 3 s = 15 s.
            delay(3000)
            // Errors from listActive are ignored here so they can't end processLoop; the next
            // iteration just tries again.
            val active = runCatching { RecordingApi.listActive() }.getOrDefault(emptyList())
            // Any active recording on the same channel counts, not just the one this item started.
            val stillRecording = active.any { it.channelName == label }
            if (stillRecording) {
                sawActive = true
                consecutiveMissing = 0
                continue
            }
            if (sawActive) {
                // Saw it on the active list and now it's gone again — the download finished.
                break
            }
            // Not seen yet: only give up after five polls in a row without it appearing.
            consecutiveMissing++
            if (consecutiveMissing >= 5) break
        }
    }
}
