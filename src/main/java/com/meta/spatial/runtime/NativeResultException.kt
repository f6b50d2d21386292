package com.meta.spatial.runtime

/**
 * Wraps a native error code and prints its NativeResult name when the code is known.
 */
class NativeResultException(val errorCode: Int) : Exception() {
  override fun toString(): String {
    return "NativeResultException: ${errorCodeMap[errorCode] ?: errorCode}"
  }
}
