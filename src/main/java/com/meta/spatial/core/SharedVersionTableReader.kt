/*
 * Looks up entity versions in an open-addressed hash table held in a per-attribute buffer from
 * DataModel, reading everything in native byte order. `getVersion` first compares the counter in
 * the generation buffer with the cached one and, only if it differs, re-fetches the table buffer,
 * capacity and shift. After that the lookup hashes the entity ID and probes slots linearly.
 */
package com.meta.spatial.core

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Reader for the shared version table hash table.
 */
internal class SharedVersionTableReader(
    private val dataModel: DataModel,
    private val attributeID: Int
) {
    companion object {
        private const val OFFSET_CAPACITY = 0
        private const val OFFSET_SHIFT = 16
        const val HEADER_SIZE = 32
        const val SLOT_SIZE = 16
        const val EMPTY = 0L

        /**
         * Long multiplication wraps modulo 2^64, so the signed constant gives the same low 64 bits
         * as the unsigned value in the trailing note.
         */
        private const val kFibonacciHash = -7046029254386353131L // 11400714819323198485UL
        @JvmStatic
        internal fun hash(key: Long): Long = kFibonacciHash * key
    }

    private val genBuffer: ByteBuffer = dataModel.getGenerationBuffer(attributeID)!!
        .order(ByteOrder.nativeOrder())

    @JvmField
    internal var tableBuffer: ByteBuffer = dataModel.getVersionTableBuffer(attributeID)!!
        .order(ByteOrder.nativeOrder())

    @JvmField
    internal var capacity: Long = tableBuffer.getLong(OFFSET_CAPACITY)
    @JvmField
    internal var shift: Int = tableBuffer.getLong(OFFSET_SHIFT).toInt()

    // Track generation to detect a replaced table
    @JvmField
    internal var cachedGeneration: Long = genBuffer.getLong(0)

    fun getVersion(entityID: Long): Long {
        refreshIfNeeded()
        return lookupInTable(entityID)
    }

    internal fun lookupInTable(entityID: Long): Long {
        // The wraparound mask works only if capacity is a power of two; with capacity 8 the mask
        // is 7, so the probe moves from slot 7 to slot 0.
        val mask = capacity - 1
        // ushr keeps the top (64 - shift) bits of the hash as an unsigned start index, which stays
        // inside the table only when shift matches capacity.
        var idx = (hash(entityID) ushr shift)

        val buf = tableBuffer
        while (true) {
            // The 32-byte header is followed by 16-byte slots, each an entity ID and then the
            // version at +8; slot 3 starts at byte 80.
            val offset = (HEADER_SIZE + SLOT_SIZE * idx).toInt()
            val slotEntityId = buf.getLong(offset)

            if (slotEntityId == entityID) {
                return buf.getLong(offset + 8) // version
            }
            // An empty slot ends the probe, so absent entities report version 0.
            if (slotEntityId == EMPTY) {
                return 0L // entity not found, version 0
            }
            idx = (idx + 1) and mask
        }
    }

    internal fun refreshIfNeeded() {
        val currentGen = genBuffer.getLong(0)
        // The table is reloaded only when the generation changes; otherwise the cached buffer and
        // geometry are reused.
        if (currentGen != cachedGeneration) {
            tableBuffer = dataModel.getVersionTableBuffer(attributeID)!!
                .order(ByteOrder.nativeOrder())
            capacity = tableBuffer.getLong(OFFSET_CAPACITY)
            shift = tableBuffer.getLong(OFFSET_SHIFT).toInt()
            cachedGeneration = currentGen
        }
    }
}
