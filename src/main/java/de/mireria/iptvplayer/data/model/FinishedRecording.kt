/*
 * Immutable record of a recording that has ended, holding its end time, wall-clock seconds, byte
 * size and an outcome string.
 */
package de.mireria.iptvplayer.data.model

data class FinishedRecording(
    val id: String,
    val channelName: String,
    val endedAt: String,
    val wallSeconds: Double,
    val bytes: Long,
    val outcome: String,        // OUTCOME_COMPLETED | OUTCOME_SCHEDULED | OUTCOME_STOPPED | OUTCOME_ABORTED
    val message: String?,
    val lineUsed: String?,
    val teile: Int = 1,
) {
    /**
     * outcome is a plain String, so nothing in the type limits it to these four constants; callers
     * must use them to stay consistent.
     */
    companion object {
        const val OUTCOME_COMPLETED = "completed"
        const val OUTCOME_SCHEDULED = "scheduled"
        const val OUTCOME_STOPPED = "stopped"
        const val OUTCOME_ABORTED = "aborted"
    }
}
