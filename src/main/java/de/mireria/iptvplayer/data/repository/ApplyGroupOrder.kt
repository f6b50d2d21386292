/*
 * Applies a group's saved order and pins to its items: pinned items first in pin order, then the
 * items named in the saved order, then the rest in their original order. Keys that match no item
 * are skipped.
 */
package de.mireria.iptvplayer.data.repository

fun <T> applyGroupOrder(
    originalOrder: List<T>,
    order: List<String>,
    pinned: List<String>,
    key: (T) -> String,
): List<T> {
    val nachSchluessel = originalOrder.associateBy(key)
    val vorne = (pinned + order).filterTo(LinkedHashSet()) { it in nachSchluessel }
    return vorne.map { nachSchluessel.getValue(it) } + originalOrder.filter { key(it) !in vorne }
}
