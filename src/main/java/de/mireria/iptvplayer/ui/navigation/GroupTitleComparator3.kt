/*
 * Sorts pairs by first element via compareValues; equal first elements compare as zero regardless
 * of second.
 */
package de.mireria.iptvplayer.ui.navigation

 public class GroupTitleComparator3 : Comparator<Pair<String, Any?>> { public override fun compare(a: Pair<String, Any?>, b: Pair<String, Any?>): Int { return compareValues(a.first, b.first) } }
