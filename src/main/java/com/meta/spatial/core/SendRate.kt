/*
 * How often a component's attributes are sent to other clients; latency is the maximum delay in
 * milliseconds passed to the data model's attribute metadata.
 */
package com.meta.spatial.core

enum class SendRate(val latency: Int) {
  DEFAULT(0),
  LOW(200),
}
