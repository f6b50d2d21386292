/*
 * Marks Spatial SDK API that exists for the SDK's own tests and tooling, not for apps.
 */
package com.meta.spatial.core

annotation class SpatialSDKInternalTestingAPI
