/*
 * Marks Spatial SDK API that is experimental and may change without notice.
 */
package com.meta.spatial.core

annotation class SpatialSDKExperimentalAPI
