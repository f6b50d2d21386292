/*
 * The query builder's node types are the query opcodes themselves.
 */
package com.meta.spatial.core

typealias QueryNodeType = QueryOpcode
