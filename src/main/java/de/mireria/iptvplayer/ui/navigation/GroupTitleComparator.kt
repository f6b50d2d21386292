/*
 * Orders pairs by their String first element alone; second elements never affect the result.
 */
package de.mireria.iptvplayer.ui.navigation

 public class GroupTitleComparator : Comparator<Pair<String, Any?>> { public override fun compare(a: Pair<String, Any?>, b: Pair<String, Any?>): Int { return compareValues(a.first, b.first) } }
