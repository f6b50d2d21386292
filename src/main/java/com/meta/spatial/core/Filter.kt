/*
 * Builds filters as flat IntArray programs in prefix form. Each operator emits its opcode encoding
 * and an operand count, followed by the operands' arrays concatenated, and condition emits a
 * five-int leaf. Nesting calls builds a tree whose operands carry no stored lengths.
 */
package com.meta.spatial.core

class Filter {

  companion object {
    fun or(vararg items: IntArray): IntArray {
      var totalSize = 0
      for (element in items) {
        totalSize += element.size
      }

      // For example, or of two conditions (five ints each) gives 12 ints: OR, 2, then both
      // conditions.
      val result = IntArray(totalSize + 2)
      result[0] = FilterOpcode.OR.encoding
      result[1] = items.size

      var offset = 2
      for (item in items) {
        System.arraycopy(item, 0, result, offset, item.size)
        offset += item.size
      }

      return result
    }

    fun and(vararg items: IntArray): IntArray {
      var totalSize = 0
      for (element in items) {
        totalSize += element.size
      }

      val result = IntArray(totalSize + 2)
      result[0] = FilterOpcode.AND.encoding
      result[1] = items.size

      var offset = 2
      for (item in items) {
        System.arraycopy(item, 0, result, offset, item.size)
        offset += item.size
      }

      return result
    }

    fun not(arr: IntArray): IntArray {
      val result = IntArray(arr.size + 2)
      result[0] = FilterOpcode.NOT.encoding
      // NOT always records exactly one operand.
      result[1] = 1

      val offset = 2
      System.arraycopy(arr, 0, result, offset, arr.size)

      return result
    }

    fun condition(filterFunctionInfo: FilterFunctionInfo): IntArray {
      return intArrayOf(
          filterFunctionInfo.attrType,
          filterFunctionInfo.attrId,
          filterFunctionInfo.propId,
          filterFunctionInfo.contId,
          filterFunctionInfo.contValueIndex)
    }
  }
}
