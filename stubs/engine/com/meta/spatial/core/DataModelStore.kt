/*
 * Stand-in for the native entity store of the engine (libMetaSpatialSDK) that DataModel drives
 * over JNI; ShadowDataModel hands each native call to one of these. It keeps entities with the set
 * of keys (component and attribute ids) they carry and one typed value per attribute, stamps every
 * change with the next GlobalLastUpdate value, and publishes the stamps in the shared version
 * tables the Kotlin readers probe (SharedVersionTableReader). It also keeps the keys changed since
 * the last reset, the removals for the changed-since queries, pending deletions, and evaluates the
 * query, filter and sort programs that Query, FilterBuilder and SortBuilder encode.
 */
package com.meta.spatial.core

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import kotlin.math.abs
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

class DataModelStore(val clientId: Long = 0) {
  class Record {
    val keys = LinkedHashSet<Int>()
    val values = HashMap<Int, Any>()
  }

  /**
   * Open-addressed table of entity id to version, laid out as SharedVersionTableReader reads it:
   * capacity at 0, shift at 16, then 16-byte slots (entity id, version) from byte 32. An entry is
   * never removed, only set to version 0; growing swaps the buffer and bumps the generation.
   */
  class VersionTable {
    val generation: ByteBuffer = ByteBuffer.allocateDirect(8).order(ByteOrder.nativeOrder())
    var buffer = allocate(16)
    private var used = 0

    private fun allocate(capacity: Int): ByteBuffer =
        ByteBuffer.allocateDirect(32 + 16 * capacity).order(ByteOrder.nativeOrder()).apply {
          putLong(0, capacity.toLong())
          putLong(16, (64 - Integer.numberOfTrailingZeros(capacity)).toLong())
        }

    private fun slot(buf: ByteBuffer, id: Long): Int {
      val capacity = buf.getLong(0)
      var idx = SharedVersionTableReader.hash(id) ushr buf.getLong(16).toInt()
      while (true) {
        val at = (32 + 16 * idx).toInt()
        val slotId = buf.getLong(at)
        if (slotId == id || slotId == 0L) return at
        idx = (idx + 1) and (capacity - 1)
      }
    }

    fun get(id: Long): Long = buffer.getLong(slot(buffer, id) + 8)

    fun set(id: Long, version: Long) {
      var at = slot(buffer, id)
      if (buffer.getLong(at) == 0L) {
        if (2 * (used + 1) > buffer.getLong(0)) {
          val old = buffer
          buffer = allocate(2 * old.getLong(0).toInt())
          for (i in 0 until old.getLong(0).toInt()) {
            val oldId = old.getLong(32 + 16 * i)
            if (oldId == 0L) continue
            val moved = slot(buffer, oldId)
            buffer.putLong(moved, oldId)
            buffer.putLong(moved + 8, old.getLong(40 + 16 * i))
          }
          generation.putLong(0, generation.getLong(0) + 1)
          at = slot(buffer, id)
        }
        used++
        buffer.putLong(at, id)
      }
      buffer.putLong(at + 8, version)
    }
  }

  val entities = LinkedHashMap<Long, Record>()
  private val tables = HashMap<Int, VersionTable>()
  private val changed = HashMap<Int, LinkedHashSet<Long>>()
  private val removed = HashMap<Long, HashMap<Int, Long>>()
  private val pendingDeletes = LinkedHashSet<Long>()
  private val dependents = HashMap<Int, MutableSet<Int>>()
  private val componentOfAttribute = HashMap<Int, Int>()
  private val nextId = longArrayOf(1L, GLOBAL_BASE, NON_NETWORKED_BASE)
  var owner: DataModel? = null

  fun table(key: Int) = tables.getOrPut(key) { VersionTable() }

  fun version(id: Long, key: Int): Long = tables[key]?.get(id) ?: 0L

  fun allocate(range: Int): Long = nextId[range]++

  fun isGlobal(id: Long) = id in GLOBAL_BASE until NON_NETWORKED_BASE

  fun isNonNetworked(id: Long) = id >= NON_NETWORKED_BASE

  fun isLocal(id: Long) = id != 0L && !isGlobal(id)

  fun record(id: Long) = entities.getOrPut(id) { Record() }

  private fun stamp(id: Long, key: Int, s: Long) {
    table(key).set(id, s)
    changed.getOrPut(key) { LinkedHashSet() }.add(id)
  }

  /** Marks a component changed and, through registered dependents, the components that follow it. */
  private fun stampComponent(id: Long, component: Int, s: Long, rec: Record) {
    stamp(id, component, s)
    dependents[component]?.filter { it in rec.keys }?.forEach { stamp(id, it, s) }
  }

  fun registerDependent(changing: Int, dependent: Int) {
    dependents.getOrPut(changing) { LinkedHashSet() }.add(dependent)
  }

  /**
   * Stores the attributes whose mask bit is set, unpacking them from the typed arrays in attribute
   * order. An attribute whose value is unchanged keeps its stamp. The attribute stamps the store
   * holds afterwards go back into versions, so an unchanged component is not sent again.
   */
  fun writeComponent(
      id: Long, count: Int, attributes: IntArray, types: IntArray, floats: FloatArray,
      ints: IntArray, longs: LongArray, objects: Array<Any?>, component: Int,
      versions: LongArray, mask: Long,
  ): Long {
    val rec = record(id)
    val cursor = IntArray(4)
    var s = 0L
    if (rec.keys.add(component)) s = GlobalLastUpdate.incAndGet().toLong()
    for (i in 0 until count) {
      val key = attributes[i]
      componentOfAttribute[key] = component
      if (mask and (1L shl i) == 0L) continue
      val value = unpack(types[i], floats, ints, longs, objects, cursor)
      rec.keys.add(key)
      if (value != null && !same(rec.values[key], value)) {
        rec.values[key] = value
        if (s == 0L) s = GlobalLastUpdate.incAndGet().toLong()
        stamp(id, key, s)
      }
      versions[i] = version(id, key)
    }
    if (s != 0L) stampComponent(id, component, s, rec)
    return version(id, component)
  }

  /** Packs every attribute of the component and sets all mask bits; throws if one is missing. */
  fun readComponent(
      id: Long, count: Int, attributes: IntArray, types: IntArray, floats: FloatArray,
      ints: IntArray, longs: LongArray, objects: Array<Any?>, component: Int,
      versions: LongArray, changedMask: LongArray,
  ): Long {
    val rec = entities[id]
    if (rec == null || component !in rec.keys) {
      throw GetComponentException("Entity $id does not have component $component", null, id)
    }
    val cursor = IntArray(4)
    for (i in 0 until count) {
      val value = rec.values[attributes[i]]
      if (value == null && types[i] != AttributePrimitive.DEFAULT.ordinal) {
        throw GetComponentException("Entity $id has no value for this attribute", attributes[i], id)
      }
      pack(value, floats, ints, longs, objects, cursor)
      versions[i] = version(id, attributes[i])
    }
    changedMask[0] = if (count >= 64) -1L else (1L shl count) - 1L
    return version(id, component)
  }

  /** Stores a whole map attribute (merged into the old one when merge is set) and stamps it. */
  fun putMap(id: Long, key: Int, flat: Array<Any?>, merge: Boolean) {
    val rec = record(id)
    val map = if (merge) LinkedHashMap(rec.values[key] as? Map<*, *> ?: emptyMap<Any, Any>()) else LinkedHashMap()
    for (i in flat.indices step 2) map[flat[i]] = flat[i + 1]
    rec.keys.add(key)
    rec.values[key] = map
    stampAttribute(id, key, rec)
  }

  fun putMapValue(id: Long, key: Int, k: Any, v: Any): Boolean {
    val rec = entities[id] ?: return false
    @Suppress("UNCHECKED_CAST") val map = rec.values[key] as? MutableMap<Any, Any> ?: return false
    map[k] = v
    stampAttribute(id, key, rec)
    return true
  }

  fun flatMap(id: Long, key: Int): Array<Any?> =
      (entities[id]?.values?.get(key) as? Map<*, *>)?.flatMap { listOf(it.key, it.value) }?.toTypedArray()
          ?: arrayOf()

  private fun stampAttribute(id: Long, key: Int, rec: Record) {
    val s = GlobalLastUpdate.incAndGet().toLong()
    stamp(id, key, s)
    componentOfAttribute[key]?.let { if (it in rec.keys) stampComponent(id, it, s, rec) }
  }

  /** Makes dst hold what this store holds: entities, keys and values; changed keys get a new stamp. */
  fun syncTo(dst: DataModelStore) {
    dst.componentOfAttribute.putAll(componentOfAttribute)
    for ((id, from) in live()) {
      val rec = dst.record(id)
      val touched = LinkedHashSet<Int>()
      for (key in from.keys) {
        val value = from.values[key]
        val newValue = value != null && !same(rec.values[key], value)
        if (newValue) rec.values[key] = if (value is Map<*, *>) LinkedHashMap(value) else value!!
        if (rec.keys.add(key) || newValue) touched += listOfNotNull(key, componentOfAttribute[key])
      }
      dst.remove(id, rec.keys - from.keys)
      if (touched.isNotEmpty()) GlobalLastUpdate.incAndGet().toLong().let { s -> touched.forEach { dst.stamp(id, it, s) } }
    }
    pendingDeletes.forEach { dst.delete(it) }
  }

  fun bump(id: Long, component: Int) {
    val rec = entities[id] ?: return
    stampComponent(id, component, GlobalLastUpdate.incAndGet().toLong(), rec)
  }

  /** Drops keys and their values; their table entries go to 0 and the removal keeps its stamp. */
  fun remove(id: Long, keys: Collection<Int>) {
    val rec = entities[id] ?: return
    val s = GlobalLastUpdate.incAndGet().toLong()
    for (key in keys) {
      if (!rec.keys.remove(key)) continue
      rec.values.remove(key)
      tables[key]?.set(id, 0L)
      removed.getOrPut(id) { HashMap() }[key] = s
    }
  }

  fun delete(id: Long) {
    if (!pendingDeletes.add(id)) return
    owner?.let {
      ReflectionHelpers.callInstanceMethod<Unit>(it, "nativeDeleteCallback", ClassParameter.from(Long::class.javaPrimitiveType, id))
    }
  }

  fun willBeDeleted(id: Long) = id in pendingDeletes

  fun deleted(): LongArray = pendingDeletes.toLongArray()

  /** End of frame: deleted entities leave for good and the per-frame change sets start empty. */
  fun reset() {
    for (id in pendingDeletes) {
      entities[id]?.let { remove(id, it.keys.toList()) }
      entities.remove(id)
    }
    pendingDeletes.clear()
    changed.clear()
  }

  fun changedThisFrame(key: Int): LongArray? = changed[key]?.toLongArray()

  fun live(): List<Pair<Long, Record>> =
      entities.entries.filter { it.key !in pendingDeletes }.map { it.key to it.value }

  fun withKey(key: Int): LongArray = live().filter { key in it.second.keys }.map { it.first }.toLongArray()

  fun childrenOf(parent: Long, attr: Int): LongArray =
      live().filter { it.second.values[attr] == parent }.map { it.first }.toLongArray()

  /** Walks from start through children (parentAttr pointing up) whose nameAttr equals each segment. */
  fun findByPath(start: Long, parentAttr: Int, nameAttr: Int, segments: Array<String>): Long {
    var current = start
    for (segment in segments) {
      current =
          live().firstOrNull { (_, rec) ->
                (rec.values[parentAttr] ?: 0L) == current && rec.values[nameAttr] == segment
              }
              ?.first ?: return 0L
    }
    return current
  }

  fun queryAll(any: IntArray, required: IntArray, changedOnly: Boolean): LongArray =
      live()
          .filter { (id, rec) ->
            required.all { it in rec.keys } &&
                (any.isEmpty() || any.any { it in rec.keys && (!changedOnly || changed[it]?.contains(id) == true) })
          }
          .map { it.first }
          .toLongArray()

  /**
   * [matching count, matching ids, then ids that no longer match]: the entities where one of the
   * components changed or went away after since, split by whether they still have all of them
   * and pass the filter.
   */
  fun changedSince(since: Long, components: IntArray, filter: ((Long, Record) -> Boolean)?): LongArray {
    val candidates = LinkedHashSet<Long>()
    for ((id, rec) in entities) {
      if (components.any { it in rec.keys && newer(version(id, it), since) }) candidates.add(id)
    }
    for ((id, keys) in removed) {
      if (components.any { newer(keys[it] ?: 0L, since) }) candidates.add(id)
    }
    val (matching, rest) =
        candidates.partition { id ->
          val rec = entities[id]
          rec != null && id !in pendingDeletes && components.all { it in rec.keys } && (filter?.invoke(id, rec) ?: true)
        }
    return (listOf(matching.size.toLong()) + matching + rest).toLongArray()
  }

  /** Runs a query program ([opcode, n, ...] per node), then the filter and the sort. */
  fun query(code: IntArray, sort: IntArray?, filter: ((Long, Record) -> Boolean)?): LongArray {
    val where = parseQuery(code, IntArray(1))
    var found = live().filter { (id, rec) -> where(id, rec) && (filter?.invoke(id, rec) ?: true) }
    if (sort != null) {
      val order =
          (0 until sort[2])
              .map { c ->
                val (attr, prop) = sort[4 + 4 * c] to sort[5 + 4 * c]
                val byKey = compareBy<Pair<Long, Record>> { sortKey(it.second.values[attr], prop) }
                if (sort[6 + 4 * c] == 1) byKey.reversed() else byKey
              }
              .reduceOrNull { a, b -> a.thenComparing(b) }
      if (order != null) found = found.sortedWith(order)
      found = found.drop(sort[0]).let { if (sort[1] > 0) it.take(sort[1]) else it }
    }
    return found.map { it.first }.toLongArray()
  }

  private fun sortKey(value: Any?, prop: Int): Comparable<*>? =
      when (value) {
        is FloatArray -> value[prop]
        is Comparable<*> -> value
        else -> null
      }

  private fun parseQuery(code: IntArray, at: IntArray): (Long, Record) -> Boolean {
    val op = QueryOpcode.fromInt(code[at[0]++])
    val n = code[at[0]++]
    if (op == QueryOpcode.AND || op == QueryOpcode.OR) {
      val parts = List(n) { parseQuery(code, at) }
      return if (op == QueryOpcode.AND) ({ id, rec -> parts.all { it(id, rec) } })
      else ({ id, rec -> parts.any { it(id, rec) } })
    }
    val args = code.copyOfRange(at[0], at[0] + n)
    at[0] += n
    fun since(lo: Int, hi: Int) = (hi.toLong() shl 32) or (lo.toLong() and 0xffffffffL)
    return when (op) {
      QueryOpcode.HAS -> ({ _, rec -> args.all { it in rec.keys } })
      QueryOpcode.CHANGED -> ({ id, _ -> args.any { changed[it]?.contains(id) == true } })
      QueryOpcode.CHANGED_SINCE ->
          ({ id, rec -> args[0] in rec.keys && newer(version(id, args[0]), since(args[1], args[2])) })
      QueryOpcode.HAS_CHANGED_SINCE -> {
        val ids = args.copyOfRange(0, n - 2)
        val s = since(args[n - 2], args[n - 1])
        ({ id, rec -> ids.all { it in rec.keys } && ids.any { newer(version(id, it), s) } })
      }
      else -> ({ _, rec -> rec.values[args[2]] == since(args[0], args[1]) }) // CHILDREN_OF
    }
  }

  /**
   * Compiles a filter program: operators are [negative opcode, n, n operands], a condition is
   * [attribute type, attribute id, property, comparison, value index]. Null for no program.
   */
  fun filter(
      code: IntArray?, ints: IntArray?, longs: LongArray?, floats: FloatArray?, strings: Array<String>?,
  ): ((Long, Record) -> Boolean)? {
    if (code == null || code.isEmpty()) return null
    val at = IntArray(1)
    fun parse(): (Long, Record) -> Boolean {
      val op = code[at[0]]
      if (op < 0) {
        val n = code[at[0] + 1]
        at[0] += 2
        val parts = List(n) { parse() }
        return when (op) {
          FilterOpcode.AND.encoding -> ({ id, rec -> parts.all { it(id, rec) } })
          FilterOpcode.OR.encoding -> ({ id, rec -> parts.any { it(id, rec) } })
          else -> ({ id, rec -> !parts[0](id, rec) })
        }
      }
      val (type, attr, prop, cont, idx) = code.copyOfRange(at[0], at[0] + 5)
      at[0] += 5
      return { id, rec ->
        val value = rec.values[attr]
        when (AttributePrimitive.fromIndex(type)) {
          AttributePrimitive.DEFAULT -> isLocal(id)
          AttributePrimitive.INT -> value is Int && compare(value.compareTo(ints!![idx]), cont)
          AttributePrimitive.LONG, AttributePrimitive.TIME, AttributePrimitive.ENTITY ->
              value is Long && compare(value.compareTo(longs!![idx]), cont)
          AttributePrimitive.UUID ->
              value is UUID &&
                  compare((if (prop == 0) value.mostSignificantBits else value.leastSignificantBits).compareTo(longs!![idx]), cont)
          AttributePrimitive.FLOAT -> value is Float && compare(floatDiff(value, floats!![idx], floats[idx + 1]), cont)
          AttributePrimitive.STRING ->
              value is String &&
                  strings!![idx].let {
                    when (cont) {
                      5 -> value.equals(it, ignoreCase = true)
                      6 -> value.contains(it)
                      7 -> value.startsWith(it)
                      8 -> value.endsWith(it)
                      else -> compare(value.compareTo(it), cont)
                    }
                  }
          AttributePrimitive.MAP ->
              value is Map<*, *> &&
                  value.containsKey(
                      when (AttributePrimitive.fromIndex(prop)) {
                        AttributePrimitive.STRING -> strings!![idx]
                        AttributePrimitive.INT -> ints!![idx]
                        else -> longs!![idx]
                      })
          else -> value is FloatArray && compare(floatDiff(value[prop], floats!![idx], 0f), cont)
        }
      }
    }
    return parse()
  }

  companion object {
    const val GLOBAL_BASE = 1L shl 40
    const val NON_NETWORKED_BASE = 1L shl 48

    private fun newer(version: Long, since: Long) = java.lang.Long.compareUnsigned(version, since) > 0

    private fun floatDiff(a: Float, b: Float, epsilon: Float) = if (abs(a - b) <= epsilon) 0 else a.compareTo(b)

    /** Comparison codes: 0 equal, 1 greater, 2 less, 3 greater or equal, 4 less or equal. */
    private fun compare(diff: Int, cont: Int) =
        when (cont) {
          0 -> diff == 0
          1 -> diff > 0
          2 -> diff < 0
          3 -> diff >= 0
          else -> diff <= 0
        }

    private fun same(a: Any?, b: Any) = if (a is FloatArray && b is FloatArray) a.contentEquals(b) else a == b

    private fun floatCount(type: AttributePrimitive) =
        when (type) {
          AttributePrimitive.FLOAT -> 1
          AttributePrimitive.VECTOR2 -> 2
          AttributePrimitive.VECTOR3 -> 3
          AttributePrimitive.VECTOR4 -> 4
          AttributePrimitive.POSE -> 7
          else -> 0
        }

    /** cursor holds the next float, int, long and object index. */
    fun unpack(
        type: Int, floats: FloatArray, ints: IntArray, longs: LongArray, objects: Array<Any?>, cursor: IntArray,
    ): Any? =
        when (val t = AttributePrimitive.fromIndex(type)) {
          AttributePrimitive.FLOAT -> floats[cursor[0]++]
          AttributePrimitive.VECTOR2, AttributePrimitive.VECTOR3, AttributePrimitive.VECTOR4, AttributePrimitive.POSE ->
              floats.copyOfRange(cursor[0], cursor[0] + floatCount(t)).also { cursor[0] += it.size }
          AttributePrimitive.INT -> ints[cursor[1]++]
          AttributePrimitive.LONG, AttributePrimitive.TIME, AttributePrimitive.ENTITY -> longs[cursor[2]++]
          AttributePrimitive.UUID -> UUID(longs[cursor[2] + 1], longs[cursor[2]]).also { cursor[2] += 2 }
          AttributePrimitive.MAP ->
              (objects[cursor[3]++] as Array<*>).let { flat ->
                LinkedHashMap<Any?, Any?>().apply { for (i in flat.indices step 2) put(flat[i], flat[i + 1]) }
              }
          AttributePrimitive.DEFAULT -> null
          else -> objects[cursor[3]++] as String
        }

    fun pack(
        value: Any?, floats: FloatArray, ints: IntArray, longs: LongArray, objects: Array<Any?>, cursor: IntArray,
    ) {
      when (value) {
        is Float -> floats[cursor[0]++] = value
        is FloatArray -> value.forEach { floats[cursor[0]++] = it }
        is Int -> ints[cursor[1]++] = value
        is Long -> longs[cursor[2]++] = value
        is UUID -> {
          longs[cursor[2]++] = value.leastSignificantBits
          longs[cursor[2]++] = value.mostSignificantBits
        }
        is Map<*, *> -> objects[cursor[3]++] = value.flatMap { listOf(it.key, it.value) }.toTypedArray()
        is String -> objects[cursor[3]++] = value
      }
    }
  }
}
