/*
 * Receiver of CachedQueryBuilder.where: builds the component tree from companions, as in
 * `Transform has Mesh`, joined with and / or.
 */
package com.meta.spatial.core

class CachedQueryWhereBuilder {
  fun has(vararg components: ComponentCompanion): CachedQueryNode =
      CachedQueryNode.Has(components.map { it.id }.toIntArray())

  infix fun ComponentCompanion.has(other: ComponentCompanion): CachedQueryNode = has(this, other)

  infix fun CachedQueryNode.and(other: CachedQueryNode): CachedQueryNode =
      CachedQueryNode.And(this, other)

  infix fun CachedQueryNode.or(other: CachedQueryNode): CachedQueryNode =
      CachedQueryNode.Or(this, other)
}
