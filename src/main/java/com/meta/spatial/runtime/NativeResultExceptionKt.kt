/*
 * Indexes NativeResult entries by error code, and a duplicate code keeps the last entry.
 */
@file:JvmName("NativeResultExceptionKt")

package com.meta.spatial.runtime

val errorCodeMap: Map<Int, NativeResult> = NativeResult.entries.associateBy { it.errorCode }
