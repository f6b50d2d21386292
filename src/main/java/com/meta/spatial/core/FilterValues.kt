/*
 * The typed values a filter's conditions compare against, one list per type; a condition names
 * its value by index into the list of its type.
 */
package com.meta.spatial.core

class FilterValues(
    val ints: MutableList<Int>,
    val longs: MutableList<Long>,
    val floats: MutableList<Float>,
    val strings: MutableList<String>,
)
