/*
 * Keeps one dependency graph per PriorityGroup and uses it to give an order for running registered
 * systems. addSystem turns each system's mustRunBefore and mustRunAfter declarations into edges,
 * and each edge is stored under the system that must run first. A mustRunAfter edge that names a
 * system not yet added is held in graphEdgesOfMissingSystems until that system is added. The early
 * and late lists are set once and only used for lookup and duplicate checks.
 * topologicalSortWithCycleDetection then walks each group's graph depth first, rejecting cycles,
 * missing required dependencies and edges that point into a later group.
 */
package com.meta.spatial.core

import kotlin.reflect.KClass

class SystemDAG {
  /**
   * Bits combined by whichSystemDependenciesExist: only mustRunBefore gives 1, only mustRunAfter
   * gives 2, both give 3.
   */
  private val HAS_MUST_RUN_BEFORE = (1 shl 0)
  private val HAS_MUST_RUN_AFTER = (1 shl 1)
  /**
   * One adjacency map per PriorityGroup, indexed by ordinal; the set under key A holds the systems
   * that must run after A, each with its isRequired flag, and every system added through addSystem
   * is a key in its group's map.
   */
  private val graphs =
      Array<MutableMap<KClass<out SystemBase>, MutableSet<SystemDependencyConfig>>>(
          PriorityGroup.values().size) {
            mutableMapOf()
          }
  /**
   * Keyed by exact class; early and late systems are never stored here, so removeSystem and
   * getUnorderedLateExecuteSystems do not see them.
   */
  private val systemMap = mutableMapOf<KClass<out SystemBase>, SystemBase>()
  /**
   * Written and removed together with systemMap, so a null group means the class was not
   * registered through addSystem.
   */
  private val priorityGroupMap = mutableMapOf<KClass<out SystemBase>, PriorityGroup>()
  /**
   * Pending edges from mustRunAfter declarations that name an unregistered class, keyed by that
   * class.
   */
  private val graphEdgesOfMissingSystems = mutableMapOf<KClass<out SystemBase>, MissingSystemInfo>()
  /**
   * No graph entries exist for these lists; only tryFindSystem and checkForDuplicateSystem read
   * them.
   */
  private var spatialEarlySystems = listOf<SystemBase>()
  private var spatialLateSystems = listOf<SystemBase>()

  /**
   * Returns false for classes absent from systemMap, including early or late systems; the finally
   * block closes the trace section even on that early return.
   */
  fun <T : SystemBase> removeSystem(clazz: KClass<T>): Boolean {
    TraceUtils.beginSection("removeSystem ${clazz.simpleName}")
    val retVal: Boolean
    try {
      val system = systemMap.remove(clazz)
      if (system == null) {
        return false
      }
      removeEdgesToSystem(system)
      // Must run before priorityGroupMap.remove, because it looks up the group of clazz to find
      // the right graph.
      removeSystemFromGraph(clazz)
      priorityGroupMap.remove(clazz)
      retVal = true
    } finally {
      TraceUtils.endSection()
    }
    return retVal
  }

  /**
   * Only edges added through mustRunAfter live in other systems' sets; mustRunBefore edges sit
   * under this system's own key and go with removeSystemFromGraph.
   */
  private fun removeEdgesToSystem(system: SystemBase) {
    val clazz = system::class
    val mustRunAfterSystemsSet = system.getDependencies()?.mustRunAfter ?: return
    mustRunAfterSystemsSet.forEach { dep ->
      removeSystemFromGraphEdgesOfMissingSystems(dep, clazz)
      // An edge that the dependency also declared through its own mustRunBefore belongs to that
      // system too, so it is kept.
      if (!systemDependenciesContainsSystemToBeRemoved(dep, clazz)) {
        removeSystemDependencyFromGraph(dep, clazz)
      }
    }
  }

  private fun systemDependenciesContainsSystemToBeRemoved(
      dep: SystemDependencyConfig,
      systemToBeRemovedClazz: KClass<out SystemBase>
  ): Boolean {
    // An unregistered dependency counts as not declaring the edge.
    val systemInDependency = systemMap[dep.clazz] ?: return false
    val mustRunBeforeSystemsOfDepSet =
        systemInDependency.getDependencies()?.mustRunBefore ?: return false

    for (depOfDep in mustRunBeforeSystemsOfDepSet) {
      if (depOfDep.clazz == systemToBeRemovedClazz) {
        return true
      }
    }
    return false
  }

  private fun removeSystemDependencyFromGraph(
      dep: SystemDependencyConfig,
      systemToBeRemovedClazz: KClass<out SystemBase>
  ) {
    // No-op when the dependency is unregistered or has no graph entry.
    val depPriorityGroup = getSystemPriorityGroup(dep.clazz) ?: return
    val systemDeps = getGraphFromPriorityGroup(depPriorityGroup)[dep.clazz] ?: return
    systemDeps.removeIf { it.clazz == systemToBeRemovedClazz }
  }

  private fun removeSystemFromGraphEdgesOfMissingSystems(
      dep: SystemDependencyConfig,
      clazz: KClass<out SystemBase>
  ) {
    // Drops this system's pending edge, and the MissingSystemInfo entry once no edge is left.
    graphEdgesOfMissingSystems[dep.clazz]?.let { missingSystemInfo ->
      missingSystemInfo.missingEdges?.removeIf { it.clazz == clazz }
      if (missingSystemInfo.missingEdges.isEmpty()) {
        graphEdgesOfMissingSystems.remove(dep.clazz)
      } else {
        missingSystemInfo.isRequired = missingSystemInfo.missingEdges.any { it.isRequired }
      }
    }
  }

  private fun removeSystemFromGraph(clazz: KClass<out SystemBase>) {
    val priorityGroup = getSystemPriorityGroup(clazz) ?: return
    // Edges that registered systems declared through mustRunAfter on this class are kept as
    // pending until it is added again.
    systemMap.values.forEach { other ->
      other.getDependencies()?.mustRunAfter?.filter { it.clazz == clazz }?.forEach { dep ->
        addMissingEdgeSystem(SystemDependencyConfig(other::class, dep.isRequired), dep)
      }
    }
    // Sets under other keys that still name this class remain; at sort time checkDependencyExists
    // skips them when optional and throws when required.
    getGraphFromPriorityGroup(priorityGroup).remove(clazz)
  }

  /**
   * Matches the exact class only, so a subclass instance is not returned; registered systems are
   * searched first, then early, then late.
   */
  fun <T : SystemBase> tryFindSystem(clazz: KClass<T>): T? {
    @Suppress("UNCHECKED_CAST")
    var retVal: T? = systemMap[clazz] as? T
    if (retVal != null) {
      return retVal
    }
    retVal = spatialEarlySystems.firstOrNull { it::class == clazz } as? T
    if (retVal != null) {
      return retVal
    }
    return spatialLateSystems.firstOrNull { it::class == clazz } as? T
  }

  fun <T : SystemBase> findSystem(clazz: KClass<T>): T {
    return tryFindSystem(clazz)
        ?: throw Exception(
            "${clazz.simpleName} is not registered with the System. Please make sure you have added it to the SystemManager")
  }

  /**
   * Removes the System of a given type, if it is currently registered with the System. If it is
   * not, then nothing will happen.
   */
  inline fun <reified T : SystemBase> removeSystem(): Boolean {
    return removeSystem(T::class)
  }

  private fun checkForDuplicateSystem(system: SystemBase) {
    // systemMap is checked by class, while isInSystems uses list contains on the instance, so a
    // different instance of an early or late class is not caught by it.
    if (systemMap.containsKey(system::class) || isInSystems(system)) {
      val existingGroup = getSystemPriorityGroup(system::class)
      // A null group means the match came from the early or late lists, since systemMap and
      // priorityGroupMap are always written together.
      if (existingGroup != null) {
        throw IllegalArgumentException(
            "${system::class.simpleName} already registered as a(n) ${existingGroup.name} system. Duplicate Systems are not allowed")
      } else {
        throw IllegalArgumentException(
            "${system::class.simpleName} is already registered as an spatial necessary system, you do not need to register it since duplicate systems are not allowed")
      }
    }
  }

  private fun isInSystems(system: SystemBase): Boolean {
    return spatialEarlySystems.contains(system) || spatialLateSystems.contains(system)
  }

  /**
   * Adds a System to the graph of the given priority group, together with the edges given by the
   * system's dependencies. If the system is already registered, either in a priority group or as a
   * spatial early or late system, an IllegalArgumentException is thrown.
   */
  fun addSystem(system: SystemBase, priorityGroup: PriorityGroup = PriorityGroup.NORMAL) {
    TraceUtils.beginSection("addSystem ${system::class.simpleName}")
    try {
      // Runs first so a rejected duplicate leaves every map unchanged.
      checkForDuplicateSystem(system)
      val systemGraph = getGraphFromPriorityGroup(priorityGroup)
      // Must precede applyMissingEdgesToNewSystem, which adds to this system's entry with a safe
      // call and would drop the edges if the entry did not exist.
      addSystemDependenciesToGraph(system, systemGraph)
      applyMissingEdgesToNewSystem(system, systemGraph)

      // Registered only after its edges are wired in.
      systemMap[system::class] = system
      priorityGroupMap[system::class] = priorityGroup
    } finally {
      TraceUtils.endSection()
    }
  }

  private fun addSystemDependenciesToGraph(
      system: SystemBase,
      systemGraph: MutableMap<KClass<out SystemBase>, MutableSet<SystemDependencyConfig>>
  ) {
    val systemDependencies = system.getDependencies()
    val systemDependenciesExists = whichSystemDependenciesExist(systemDependencies)

    // The non-null assertion holds because the bit is set only for a non-empty set.
    if ((HAS_MUST_RUN_BEFORE and systemDependenciesExists) != 0) {
      val mustRunBefore = systemDependencies?.mustRunBefore!!
      // Targets are stored as given, even if not registered yet; they are only checked at sort
      // time.
      addMustRunBeforeSystems(
          SystemDependenciesToAddInfo(
              systemGraph = systemGraph, clazz = system::class, dependencySet = mustRunBefore))
    }
    if ((HAS_MUST_RUN_AFTER and systemDependenciesExists) != 0) {
      val mustRunAfter = systemDependencies?.mustRunAfter!!
      addMustRunAfterSystems(
          SystemDependenciesToAddInfo(
              systemGraph = systemGraph, clazz = system::class, dependencySet = mustRunAfter))
    }

    // Gives a system with no outgoing edges a key, so the sort visits it and pending edges can be
    // attached.
    if (!systemGraph.containsKey(system::class)) {
      systemGraph[system::class] = mutableSetOf()
    }
  }

  private fun whichSystemDependenciesExist(systemDependencies: SystemDependencies?): Int {
    val mustRunBeforeSystemsSet = systemDependencies?.mustRunBefore
    val mustRunAfterSystemsSet = systemDependencies?.mustRunAfter

    val mustRunBeforeSystemsExist = !mustRunBeforeSystemsSet.isNullOrEmpty()
    val mustRunAfterSystemsExist = !mustRunAfterSystemsSet.isNullOrEmpty()

    return combineSystemDependenciesExistBooleans(
        mustRunBeforeSystemsExist, mustRunAfterSystemsExist)
  }

  private fun combineSystemDependenciesExistBooleans(
      mustRunBeforeSystemsExist: Boolean,
      mustRunAfterSystemsExist: Boolean
  ): Int {
    val mustRunBeforeBit = if (mustRunBeforeSystemsExist) HAS_MUST_RUN_BEFORE else 0
    val mustRunAfterBit = if (mustRunAfterSystemsExist) HAS_MUST_RUN_AFTER else 0
    return mustRunBeforeBit or mustRunAfterBit
  }

  private fun addMustRunBeforeSystems(info: SystemDependenciesToAddInfo) {
    val mustRunBeforeSystemsSet = info.dependencySet
    val clazz = info.clazz
    val systemGraph = info.systemGraph
    systemGraph.getOrPut(clazz) { mutableSetOf() }.addAll(mustRunBeforeSystemsSet)
  }

  /**
   * Reverses each mustRunAfter entry: for a dependency D, an edge to this system is stored under
   * D, keeping D's isRequired flag.
   */
  private fun addMustRunAfterSystems(info: SystemDependenciesToAddInfo) {
    val mustRunAfterSystemsSet = info.dependencySet
    val clazz = info.clazz
    val systemGraph = info.systemGraph
    for (dep in mustRunAfterSystemsSet) {
      val config = SystemDependencyConfig(clazz, dep.isRequired)
      if (systemGraph.containsKey(dep.clazz)) {
        systemGraph[dep.clazz]?.add(config)
      } else {
        addMustRunAfterSystemInOtherGraph(dep, config)
      }
    }
  }

  private fun addMustRunAfterSystemInOtherGraph(
      dep: SystemDependencyConfig,
      originalSystemConfig: SystemDependencyConfig
  ) {
    // A registered D in another group gets the edge in that group's graph; an unregistered D gets
    // it parked as pending.
    val depPriorityGroup = getSystemPriorityGroup(dep.clazz)
    if (depPriorityGroup == null) {
      addMissingEdgeSystem(originalSystemConfig, dep)
    } else {
      getGraphFromPriorityGroup(depPriorityGroup)[dep.clazz]?.add(originalSystemConfig)
    }
  }

  private fun addMissingEdgeSystem(
      system: SystemDependencyConfig,
      dep: SystemDependencyConfig
  ) {
    val missingSystemInfo = graphEdgesOfMissingSystems.getOrPut(
            dep.clazz) { MissingSystemInfo(mutableSetOf(), false) }
    missingSystemInfo.missingEdges.add(system)
    // ORed, so once any declarer requires the class it stays required; optional then required
    // gives true.
    missingSystemInfo.isRequired = missingSystemInfo.isRequired || dep.isRequired
  }

  private fun applyMissingEdgesToNewSystem(
      system: SystemBase,
      systemGraph: MutableMap<KClass<out SystemBase>, MutableSet<SystemDependencyConfig>>
  ) {
    // Removed so the pending edges are applied exactly once, into the graph of the group the new
    // system joins.
    val missingSystemInfo = graphEdgesOfMissingSystems.remove(system::class)
    if (missingSystemInfo != null) {
      systemGraph[system::class]?.addAll(missingSystemInfo.missingEdges)
    }
  }

  private fun getGraphFromPriorityGroup(
      priorityGroup: PriorityGroup,
  ): MutableMap<KClass<out SystemBase>, MutableSet<SystemDependencyConfig>> {
    return graphs[priorityGroup.ordinal]
  }

  private fun getSystemPriorityGroup(clazz: KClass<out SystemBase>): PriorityGroup? {
    return priorityGroupMap[clazz]
  }

  fun setEarlySystems(earlySystems: List<SystemBase>) {
    // Only a non-empty list blocks a change, so after an empty list a later call can still set it.
    if (spatialEarlySystems.isNotEmpty()) {
      throw RuntimeException("Cannot change spatialEarlySystems after initialization")
    }
    spatialEarlySystems = earlySystems
  }

  fun getEarlySystems(): List<SystemBase> {
    return spatialEarlySystems
  }

  fun setLateSystems(lateSystems: List<SystemBase>) {
    if (spatialLateSystems.isNotEmpty()) {
      throw RuntimeException("Cannot change spatialLateSystems after initialization")
    }
    spatialLateSystems = lateSystems
  }

  fun getLateSystems(): List<SystemBase> {
    return spatialLateSystems
  }

  fun getUnorderedLateExecuteSystems(): List<SystemBaseWithLateExecute> {
    // Order follows systemMap's insertion order, not the graph.
    return systemMap.values.filterIsInstance<SystemBaseWithLateExecute>()
  }

  // Topological sort with cycle detection, done via recursive DFS searching
  fun topologicalSortWithCycleDetection(): List<SystemBase> {
    // Only required pending entries abort the sort, though the message lists every pending key;
    // optional ones never entered a graph, so they add no ordering.
    val requiredMissing = graphEdgesOfMissingSystems.filter { it.value.isRequired }
    if (requiredMissing.isNotEmpty()) {
      throw RuntimeException(
          "Unable to sort systems because these dependenc(ies) were not added to the DAG: ${graphEdgesOfMissingSystems.keys.joinToString(", ")}"
      )
    }
    val visited = mutableSetOf<KClass<out SystemBase>>()
    val result = mutableListOf<SystemBase>()
    // An insertion-ordered set holding the current DFS path, used to detect cycles and to print
    // the path.
    val stack = mutableSetOf<KClass<out SystemBase>>()

    // Groups are walked in ordinal order with a shared visited set, so each system is appended
    // once; recursion never leaves the node's group.
    graphs.forEachIndexed { index, graph ->
      graph.keys.forEach { node ->
        checkForCycle(
            stack,
            visited,
            result,
            node,
            PriorityGroup.values()[index],
        )
      }
    }
    return result
  }

  /**
   * Returns false for an unregistered optional dependency so it is skipped; a required one throws
   * with the current path, most recent node first.
   */
  private fun checkDependencyExists(
      dependency: SystemDependencyConfig,
      stack: MutableSet<KClass<out SystemBase>>
  ): Boolean {
    val dependencyClazz = dependency.clazz
    if (!systemMap.containsKey(dependencyClazz)) {
      if (dependency.isRequired) {
        throw RuntimeException(
            "Missing dependency $dependencyClazz See Stack: ${stack.toList().reversed().joinToString("\n") {it.toString()}}"
        )
      }
      return false
    }
    return true
  }

  private fun checkIfDependencyIsInSamePriorityGroup(
      node: KClass<out SystemBase>,
      dependency: SystemDependencyConfig,
      group: PriorityGroup
  ): Boolean {
    val dependencyClazz = dependency.clazz
    // The assertion holds because checkDependencyExists ran first, so the class is in systemMap
    // and therefore in priorityGroupMap.
    val depGroup = getSystemPriorityGroup(dependencyClazz)!!
    // Enum comparison uses ordinal; a dependency in an earlier group returns false and its edge is
    // not followed.
    if (group < depGroup) {
      // The dependency sits in a later priority group than the node it is linked to.
      throw RuntimeException(
          "Dependency $dependencyClazz is in $depGroup and $node is in $group, even though $dependencyClazz should run before $node."
      )
    }
    return group == depGroup
  }

  private fun checkForCycle(
      stack: MutableSet<KClass<out SystemBase>>,
      visited: MutableSet<KClass<out SystemBase>>,
      result: MutableList<SystemBase>,
      node: KClass<out SystemBase>,
      group: PriorityGroup,
  ) {
    // Must come before the visited check, because a node on the stack is already visited; for
    // edges A to B to A, revisiting A reports "A -> B".
    if (stack.contains(node)) {
      throw RuntimeException(
          "Cycle detected in Systems dependencies graph: ${stack.toList().joinToString(" -> ") {it.simpleName.toString()}}"
      )
    }

    if (visited.contains(node)) {
      return
    }

    stack.add(node)
    visited.add(node)
    val currGraph = getGraphFromPriorityGroup(group)

    currGraph[node]?.let { nodeMustRunBeforeSystems ->
      for (dep in nodeMustRunBeforeSystems) {
        if (!checkDependencyExists(dep, stack)) {
          continue
        }
        if (checkIfDependencyIsInSamePriorityGroup(node, dep, group)) {
          checkForCycle(
              stack,
              visited,
              result,
              dep.clazz,
              group,
          )
        }
      }
    }

    stack.remove(node)
    // Post-order: a node is appended after all its same-group successors, so graph[A] = {B} yields
    // [B, A].
    systemMap[node]?.let { systemToAdd -> result.add(systemToAdd) }
  }
}
