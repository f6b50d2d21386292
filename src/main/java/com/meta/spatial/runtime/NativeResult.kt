/*
 * Result codes native calls report; errorCode is the engine's value.
 */
package com.meta.spatial.runtime

enum class NativeResult(val errorCode: Int) {
  Success(0),
  Failure(-1),
}
