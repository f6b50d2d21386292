/*
 * Names for the two Ints that identify an attribute: its key in the data model and its index in
 * the component's slots.
 */
package com.meta.spatial.core

typealias ComponentAttributeKey = Int

typealias AttributeIndex = Int
