/*
 * Compares pairs only by their first String with compareValues, ignoring the second element.
 */
package de.mireria.iptvplayer.ui.navigation

 public class GroupTitleComparator2 : Comparator<Pair<String, Any?>> { public override fun compare(a: Pair<String, Any?>, b: Pair<String, Any?>): Int { return compareValues(a.first, b.first) } }
