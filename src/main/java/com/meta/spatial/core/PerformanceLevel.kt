package com.meta.spatial.core

@SpatialSDKExperimentalAPI
enum class PerformanceLevel(val value: Int) {
  /* Lowest sustained CPU/GPU clock level. */
  SUSTAINED_LOW(1),

  /* High CPU/GPU clock level for long-running workloads. */
  SUSTAINED_HIGH(2),

  /* Hint for burst CPU/GPU clock speeds. */
  BOOST_HINT(3);
}
