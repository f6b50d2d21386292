/*
 * Runs the SDK's entity layer (Entity, components, Query with filters, change tracking,
 * CachedQuery, SystemManager) on the native data-model stand-in in stubs/engine.
 */
package com.meta.spatial.core

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Each test gets a fresh DataModel and SystemManager, and the entity, component and query calls in
 * the test bodies work on those through EntityContext.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EntityDataModelTest {
  private lateinit var dm: DataModel
  private lateinit var systems: SystemManager

  @Before
  fun setUp() {
    dm = DataModel.create()
    val components = ComponentManager()
    systems = SystemManager()
    // The lambdas return this run's instances, so each test's setUp replaces whatever the previous
    // test installed.
    EntityContext.setGetDataModel { dm }
    EntityContext.setGetComponentManager { components }
    EntityContext.setGetSystemManager { systems }
    // Both component types are registered before any entity uses them; each registration passes
    // the companion that carries the type id (9000 for Probe, 9100 for Tag).
    components.registerComponent<Probe>(Probe.Companion)
    components.registerComponent<Tag>(Tag.Companion)
  }

  @Test
  fun entitiesCreatedWithComponentsAreReadBackAndFound() {
    // target is created first, carrying only Tag, so that kino's Probe can hold it as its entity
    // attribute.
    val target = Entity.create(Tag())
    val pose = Pose(Vector3(1f, 2f, 3f), Quaternion(0f, 0f, 1f, 0f))
    // kino carries both components, and its Probe sets all six attribute kinds to non-default
    // values.
    val kino = Entity.create(Probe(7, true, 0.5f, "Kino Saal", pose, target), Tag())
    // Lobby matches kino in active and ratio but has count 3, so the count filter below leaves it
    // out.
    Entity.create(Probe(3, true, 0.5f, "Lobby"))

    val read = kino.getComponent<Probe>()
    // Comparing two lists checks all six read-back values in one assertion, the Pose and Entity
    // attributes included.
    assertEquals(listOf(7, true, 0.5f, "Kino Saal", pose, target),
        listOf(read.count, read.active, read.ratio, read.label, read.pose, read.target))
    assertTrue(kino.hasComponent<Tag>())
    // A missing component gives null through tryGetComponent, while getComponent throws on the
    // same entity.
    assertNull(target.tryGetComponent<Probe>())
    assertThrows(RuntimeException::class.java) { target.getComponent<Probe>() }

    // target and kino carry Tag and Lobby does not, so the query yields exactly those two.
    assertEquals(setOf(target, kino), Query.where { has(Tag.id) }.eval().toSet())
    // kino (count 7, active) passes both conditions; Lobby (count 3) fails count > 5.
    assertEquals(listOf(kino),
        Query.where { has(Probe.id) }
            .filter { by(Probe.countData).greaterThan(5) and by(Probe.activeData).isEqualTo(true) }
            .eval().toList())
    assertEquals(listOf(kino), Query.where { has(Probe.id) }.filter { by(Probe.labelData).startsWith("Kino") }.eval().toList())
    assertEquals(listOf(kino), Query.where { has(Probe.id) }.filter { by(Probe.targetData).isEqualTo(target) }.eval().toList())
  }

  @Test
  fun changesShowSinceTheirVersionAndDeletedEntitiesLeave() {
    // a and b have counts 1 and 2, under the limit of 10 in small, while the 40 crowd entities
    // have counts 100 to 139.
    val a = Entity.create(Probe(count = 1))
    val b = Entity.create(Probe(count = 2))
    val crowd = List(40) { Entity.create(Probe(count = 100 + it)) } // outgrows the first version tables
    // The first get() runs before the frame ends, in the same frame as small's first evaluation.
    val cached = CachedQuery.create(dm) { where { has(Probe) } }.also { it.get() }
    val small = CachedQuery.create(dm) { where { has(Probe) }.filter { by(Probe.countData).lessThan(10) } }
    assertEquals(setOf(a, b), small.get().toSet())
    dm.reset() // end of frame

    // Changes made after this version, in the new frame, are the ones changedSince reports.
    val since = dm.getLastUpdateVersion()
    // a's count goes from 1 to 20, so a counts as changed and also leaves small's count < 10
    // filter.
    a.setComponent(a.getComponent<Probe>().apply { count = 20 })
    (crowd + b).forEach { it.setComponent(it.getComponent<Probe>()) } // same values: no change
    // Only a shows up: writing unchanged values back to b and the crowd does not mark them as
    // changed.
    assertEquals(listOf(a), Query.where { changedSince(Probe.id, since) }.eval().toList())
    assertEquals(listOf(a), Query.where { changed(Probe.id) }.eval().toList())
    // With a at 20, only b (count 2) still passes small's filter.
    assertEquals(listOf(b), small.get())

    val c = Entity.create(Probe(count = 3))
    // c (count 3) enters small in the same frame it is created, with no reset in between.
    assertEquals(setOf(b, c), small.get().toSet())
    b.destroy()
    // A destroyed entity is listed in deleted() until the next reset, and small drops it at once.
    assertEquals(listOf(b), dm.deleted().toList())
    assertEquals(listOf(c), small.get())
    dm.reset()
    assertFalse(b.hasComponent<Probe>())
    // reset clears the changed set, so nothing counts as changed right after it.
    assertEquals(emptyList<Entity>(), Query.where { changed(Probe.id) }.eval().toList())
    // What remains with Probe: a, c and all 40 crowd entities, after b's destruction.
    assertEquals(setOf(a, c) + crowd, Query.where { has(Probe.id) }.eval().toSet())

    c.removeComponent<Probe>()
    // Removing the component drops c from cached; small is now empty because a is at 20, b is gone
    // and c has no Probe.
    assertEquals(setOf(a) + crowd, cached.get().toSet())
    assertEquals(emptyList<Entity>(), small.get())
  }

  @Test
  fun systemsRunEachFrameInTheOrderTheirDependenciesDeclare() {
    // ran lives at file level, so it is cleared before this test records into it.
    ran.clear()
    // Replacing the SDK's early and late systems with Fixed ones shows where those slots run:
    // first and last in each frame.
    systems.setEarlySystems(listOf(Fixed("spatial early")))
    systems.setLateSystems(listOf(FixedLate("spatial late")))
    // Render is registered before Layout and Audio, yet the expected frame puts it after both, so
    // the order comes from dependencies, not registration.
    systems.registerSystem(Render())
    systems.registerSystem(Layout())
    systems.registerSystem(Audio())
    systems.registerEarlySystem(Input())
    systems.registerLateSystem(Cleanup())

    systems.execute()
    systems.execute()
    val frame =
        listOf("spatial early", "input", "layout", "audio", "render", "cleanup", "cleanup late", "spatial late")
    // Two execute() calls record the same eight entries twice; Cleanup adds both its execute and
    // its lateExecute within one frame.
    assertEquals(frame + frame, ran)

    // NeedsMissing depends on a class that was never registered, and the next execute() is
    // expected to throw.
    systems.registerSystem(NeedsMissing())
    assertThrows(RuntimeException::class.java) { systems.execute() }
  }
}

/**
 * Shared record of system runs in the order they happened, filled by Fixed and Cleanup.
 */
private val ran = mutableListOf<String>()

private open class Fixed(private val name: String) : SystemBase() {
  override fun execute() {
    ran += name
  }
}

private class FixedLate(name: String) : Fixed(name)

private class Input : Fixed("input")

private class Layout : Fixed("layout")

/** Layout must run before it. */
private class Render : Fixed("render") {
  /**
   * In the expected frame Layout runs before Render.
   */
  override fun getDependencies() = SystemDependencies(mustRunBefore = setOf(SystemDependencyConfig(Layout::class)))
}

/** Render must run after it. */
private class Audio : Fixed("audio") {
  /**
   * In the expected frame Audio runs before Render.
   */
  override fun getDependencies() = SystemDependencies(mustRunAfter = setOf(SystemDependencyConfig(Render::class)))
}

private class Cleanup : SystemBaseWithLateExecute() {
  override fun execute() {
    ran += "cleanup"
  }

  override fun lateExecute() {
    ran += "cleanup late"
  }
}

private class NeedsMissing : Fixed("never") {
  override fun getDependencies() = SystemDependencies(mustRunBefore = setOf(SystemDependencyConfig(Unregistered::class)))
}

/**
 * Declared only so that NeedsMissing can name it; it is never registered.
 */
private class Unregistered : Fixed("unregistered")

/** A component shaped like the SDK's generated ones: int, boolean, float, string, pose and entity. */
private class Probe(
    count: Int = 0,
    active: Boolean = false,
    ratio: Float = 0f,
    label: String = "",
    pose: Pose = Pose(),
    target: Entity = Entity.nullEntity(),
) : ComponentBase() {
  init {
    // The layout size matches the six attribute delegates, whose slot indices 0 to 5 follow the
    // order of keys.
    initLayout(6)
  }

  var count by IntAttribute(COUNT, this, 0, count)
  var active by BooleanAttribute(ACTIVE, this, 1, active)
  var ratio by FloatAttribute(RATIO, this, 2, ratio)
  var label by StringAttribute(LABEL, this, 3, label)
  var pose by PoseAttribute(POSE, this, 4, pose)
  var target by EntityAttribute(TARGET, this, 5, target)

  override fun typeID() = id

  override fun companion(): ComponentCompanion = Companion

  companion object : ComponentCompanion {
    const val COUNT = 9001
    const val ACTIVE = 9002
    const val RATIO = 9003
    const val LABEL = 9004
    const val POSE = 9005
    const val TARGET = 9006
    override val id = 9000
    override val createDefaultInstance = { Probe() }
    /**
     * Only the four attributes used in the tests' filters get a data handle.
     */
    val countData = IntAttributeData(COUNT)
    val activeData = BooleanAttributeData(ACTIVE)
    val labelData = StringAttributeData(LABEL)
    val targetData = EntityAttributeData(TARGET)
    private val keys = intArrayOf(COUNT, ACTIVE, RATIO, LABEL, POSE, TARGET)
    /**
     * Types are listed in key order, active with the INT type like count, and each is passed as
     * its enum ordinal.
     */
    private val types =
        listOf(AttributePrimitive.INT, AttributePrimitive.INT, AttributePrimitive.FLOAT, AttributePrimitive.STRING,
            AttributePrimitive.POSE, AttributePrimitive.ENTITY).map { it.ordinal }.toIntArray()

    override fun attributeCount() = 6

    override fun attributeTypeCounts() = intArrayOf(2, 1, 8, 1)

    override fun attributeKeys() = keys

    override fun attributeTypes() = types

    override fun attributeNames() = arrayOf("count", "active", "ratio", "label", "pose", "target")

    /**
     * An unknown key gives -1, as indexOf does.
     */
    override fun keyToIndex(key: Int) = keys.indexOf(key)

    override fun attributeMetaData() = mapOf<Int, Pair<RegisteredAttributeType, String>>()

    override fun enumClassesMap() = mapOf<Int, Class<out Enum<*>>>()
  }
}

/** A component without attributes. */
private class Tag : ComponentBase() {
  init {
    // Tag has no attributes, so only its presence matters, as in the has(Tag.id) query.
    initLayout(0)
  }

  override fun typeID() = id

  override fun companion(): ComponentCompanion = Companion

  companion object : ComponentCompanion {
    override val id = 9100
    override val createDefaultInstance = { Tag() }

    override fun attributeMetaData() = mapOf<Int, Pair<RegisteredAttributeType, String>>()

    override fun enumClassesMap() = mapOf<Int, Class<out Enum<*>>>()
  }
}
