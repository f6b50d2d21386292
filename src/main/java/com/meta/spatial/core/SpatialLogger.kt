/*
 * Routes categorized log messages to Android logcat and to registered callbacks, filtering each
 * message by a per-category effective level. Callers use the inline helpers on the object or on a
 * ScopedLogger; each checks isLoggable before running its message lambda, then passes the text and
 * context map to log. log checks the level again, builds one line from category, time, tag and
 * key=value pairs, writes it, and hands the raw message to every callback. The effective level
 * comes from a runtime override map, then a per-category system property, then a global property
 * cached for a few seconds. The override map, callback list and level cache are process-wide state
 * shared by all threads.
 */
package com.meta.spatial.core

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * Production-grade conditional logging system for the Spatial SDK.
 *
 * SpatialLogger provides a categorized logging infrastructure that can be selectively
 * enabled/disabled at runtime. When a level is disabled, the message lambdas are not evaluated
 * (lambda instances are not created).
 *
 * Features:
 * - **Lazy evaluation**: Log level checks happen before any lambda execution
 * - **Rich context support**: Optional metadata maps with entity IDs, scene names, etc.
 * - **20 specialized categories**: Organized logging by domain (ECS, Graphics, Audio, etc.)
 * - **Runtime configuration**: Enable/disable categories and adjust verbosity via system properties
 * - **Structured output**: Format `[SPATIAL][CATEGORY][HH:mm:ss.SSS][TAG] Message | key=value`
 * - **Log callbacks**: Subscribe to log events for custom sinks (file, telemetry, etc.)
 * - **Scoped loggers**: Create context-specific loggers with bound category and tag
 * - **Performance timing**: Built-in timing utilities for method profiling
 *
 * @example
 * ```kotlin
 * // Simple logging
 * SpatialLogger.info(Category.ECS) { "Entity created successfully" }
 *
 * // Rich context logging (context only built if logging enabled)
 * SpatialLogger.debugWithContext(Category.MESH) {
 *   "Loading mesh" to mapOf(
 *     "url" to meshUrl,
 *     "entityId" to entity.id,
 *     "vertexCount" to expectedVertices
 *   )
 * }
 *
 * // Scoped logger
 * val ecsLogger = SpatialLogger.scoped(Category.ECS, "MyActivity")
 * ecsLogger.info { "Initializing" }
 * ecsLogger.warn { "Low memory warning" }
 *
 * // Error logging with exception
 * SpatialLogger.error(Category.GRAPHICS, exception) {
 *   "Failed to load texture" to mapOf("path" to texturePath)
 * }
 *
 * // Performance timing
 * val result = SpatialLogger.timed(Category.PERF, "ExpensiveOperation") {
 *   // expensive work
 *   computeResult()
 * }
 * ```
 *
 * @see Category for available logging categories
 * @see Level for log levels from VERBOSE to NONE
 */
object SpatialLogger {

  /**
   * Public because the public inline helpers reference it, and Kotlin only lets a public inline
   * function use public declarations. It is the logcat tag for every line written by log, the
   * first bracketed field of each line, and the tag for calls made without a scope.
   */
  const val GLOBAL_TAG = "SPATIAL"
  /**
   * Property keys are formed as this prefix plus ".level" for the global setting, or plus "." and
   * the enum name of a category, for example ".MESH", for a per-category setting.
   */
  private const val PROP_PREFIX = "debug.spatial.log"
  /**
   * Used only by execStart and execFinish, which write under this tag instead of GLOBAL_TAG.
   */
  private const val EXEC_TAG = "SPATIALSDK_EXEC"
  // The global log level is cached for this long to limit system property reads
  private const val LEVEL_CACHE_DURATION_MS = 5000L
  /**
   * Highest-precedence level source, checked before any system property. It is a concurrent map so
   * setCategoryLevel can run on one thread while other threads read it inside isLoggable.
   */
  private val categoryLevelOverrides = ConcurrentHashMap<Category, Level>()
  /**
   * The list itself is not thread-safe; every read and write goes through a synchronized block on
   * callbackLock.
   */
  private val logCallbacks = mutableListOf<LogCallback>()
  private val callbackLock = Any()
  /**
   * Null means the global property has not been read yet or the cache was cleared. Volatile so a
   * value stored by one thread is seen by others without locking.
   */
  @Volatile private var cachedGlobalLevel: Level? = null

  /**
   * Time in milliseconds of the last global property read; getGlobalLevel compares it against
   * LEVEL_CACHE_DURATION_MS.
   */
  @Volatile private var lastLevelCheckTime: Long = 0
  /**
   * Add a log callback to receive log events. Callbacks are called after the log is written.
   * Useful for custom log sinks, telemetry, or test verification.
   *
   * @param callback The callback to add
   */
  fun addLogCallback(callback: LogCallback) {
    // Adding the same callback twice registers it twice, and each log call then invokes it twice.
    synchronized(callbackLock) { logCallbacks.add(callback) }
  }

  /**
   * Remove a previously added log callback.
   *
   * @param callback The callback to remove
   */
  fun removeLogCallback(callback: LogCallback) {
    // Removes only the first matching entry, so a callback added twice stays registered once.
    synchronized(callbackLock) { logCallbacks.remove(callback) }
  }

  /** Log verbosity levels, ordered from most verbose to silent. */
  enum class Level(val priority: Int, val shortName: String) {

    /** Detailed tracing information - use sparingly */
    VERBOSE(0, "V"),

    /** Diagnostic information useful during development */
    DEBUG(1, "D"),

    /** General informational messages about system state */
    INFO(2, "I"),

    /** Warning conditions that don't prevent operation */
    WARN(3, "W"),

    /** Error conditions requiring attention */
    ERROR(4, "E"),

    /** Disable all logging for this category */
    NONE(5, "X")
  }

  /** Categories for organizing log output by domain/subsystem. */
  enum class Category(val displayName: String, val description: String) {

    /** Entity-Component-System operations: entity creation, component updates, queries */
    ECS("ECS", "Entity-Component-System operations: entity creation, component updates, queries"),

    /** System lifecycle: registration, execution, queries */
    SYSTEM("System", "System lifecycle: registration, execution, queries"),

    /** Scene lifecycle: loading, ready, transitions, cleanup */
    SCENE("Scene", "Scene lifecycle: loading, ready, transitions, cleanup"),

    /** Activity/Service lifecycle: onCreate, onResume, onPause, onDestroy */
    LIFECYCLE(
        "Lifecycle",
        "Activity/Service lifecycle: onCreate, onResume, onPause, onDestroy",
    ),

    /** Panel operations: creation, rendering, input, composition */
    PANEL("Panel", "Panel operations: creation, rendering, input, composition"),

    /** User input: controllers, hand tracking, gaze, gestures */
    INPUT("Input", "User input: controllers, hand tracking, gaze, gestures"),

    /** Graphics/rendering: mesh loading, materials, shaders, draw calls */
    GRAPHICS(
        "Graphics",
        "Graphics/rendering: mesh loading, materials, shaders, draw calls",
    ),

    /** Mesh operations: loading, creation, procedural generation */
    MESH("Mesh", "Mesh operations: loading, creation, procedural generation"),

    /** Transform operations: position, rotation, scale, hierarchy */
    TRANSFORM("Transform", "Transform operations: position, rotation, scale, hierarchy"),

    /** Physics simulation: collisions, rigidbodies, constraints */
    PHYSICS("Physics", "Physics simulation: collisions, rigidbodies, constraints"),

    /** Spatial features: anchors, planes, scene understanding */
    SPATIAL("Spatial", "Spatial features: anchors, planes, scene understanding"),

    /** Asset loading: GLXF, models, textures, audio */
    ASSET("Asset", "Asset loading: GLXF, models, textures, audio"),

    /** Audio system: spatialized audio, playback, streaming */
    AUDIO("Audio", "Audio system: spatialized audio, playback, streaming"),

    /** Networking: multiplayer, data sync, remote operations */
    NETWORK("Network", "Networking: multiplayer, data sync, remote operations"),

    /** Performance: timing, frame rate, memory, profiling */
    PERF("Perf", "Performance: timing, frame rate, memory, profiling"),

    /** General debugging information */
    DEBUG("Debug", "General debugging information"),

    /** Avatar system: loading, animation, tracking */
    AVATAR("Avatar", "Avatar system: loading, animation, tracking"),

    /** Mixed Reality: passthrough, scene mesh, spatial anchors */
    MR("MR", "Mixed Reality: passthrough, scene mesh, spatial anchors"),

    /** Animation system: playback, blending, state machines */
    ANIMATION("Animation", "Animation system: playback, blending, state machines"),

    /** Toolkit utilities: loaders, builders, helpers */
    TOOLKIT("Toolkit", "Toolkit utilities: loaders, builders, helpers"),
  }

  /**
   * Callback interface for receiving log events. Implement this to create custom log sinks for file
   * output, telemetry, or test verification.
   */
  fun interface LogCallback {

    /**
     * Called when a log message is written.
     *
     * @param level The log level
     * @param category The log category
     * @param tag The tag (usually the class or scope name)
     * @param message The log message
     * @param context Additional context key-value pairs
     * @param timestamp System time in milliseconds when the log was written
     */
    fun onLog(
        level: Level,
        category: Category,
        tag: String,
        message: String,
        context: Map<String, Any?>,
        timestamp: Long,
    )
  }

  /** Scoped logger that binds a category and tag for repeated logging. */
  class ScopedLogger(val category: Category, val scopeName: String) {

    /** Logs a verbose message with context only if VERBOSE logging is enabled. */
    inline fun verboseWithContext(messageProvider: () -> Pair<String, Map<String, Any>>) {
      // Scoped calls use scopeName as the tag in the bracketed line, where the object-level
      // helpers pass GLOBAL_TAG.
      if (isLoggable(Level.VERBOSE, category)) {
        // The provider runs only after the level check passes, so building the context map costs
        // nothing when VERBOSE is filtered out.
        val (message, context) = messageProvider()
        log(Level.VERBOSE, category, scopeName, message, context)
      }
    }

    /** Logs a verbose message only if VERBOSE logging is enabled. */
    inline fun verbose(message: () -> String) {
      if (isLoggable(Level.VERBOSE, category)) {
        // The message lambda is evaluated inline here, after the check, and an empty map means no
        // " | " suffix is appended.
        log(Level.VERBOSE, category, scopeName, message(), emptyMap())
      }
    }

    /** Logs a debug message with context only if DEBUG logging is enabled. */
    inline fun debugWithContext(messageProvider: () -> Pair<String, Map<String, Any>>) {
      if (isLoggable(Level.DEBUG, category)) {
        val (message, context) = messageProvider()
        // log checks the level again, so the message is dropped if the level changes between the
        // two checks.
        log(Level.DEBUG, category, scopeName, message, context)
      }
    }

    /** Logs a debug message only if DEBUG logging is enabled. */
    inline fun debug(message: () -> String) {
      if (isLoggable(Level.DEBUG, category)) {
        // Because the function is inline, no lambda object is allocated and the message expression
        // runs only inside this branch.
        log(Level.DEBUG, category, scopeName, message(), emptyMap())
      }
    }

    /** Logs an info message with context only if INFO logging is enabled. */
    inline fun infoWithContext(messageProvider: () -> Pair<String, Map<String, Any>>) {
      if (isLoggable(Level.INFO, category)) {
        val (message, context) = messageProvider()
        log(Level.INFO, category, scopeName, message, context)
      }
    }

    /** Logs an info message only if INFO logging is enabled. */
    inline fun info(message: () -> String) {
      if (isLoggable(Level.INFO, category)) {
        // The effective level is found again on each call, so a category override set at runtime
        // applies immediately.
        log(Level.INFO, category, scopeName, message(), emptyMap())
      }
    }

    /** Logs a warning message with context only if WARN logging is enabled. */
    inline fun warnWithContext(messageProvider: () -> Pair<String, Map<String, Any>>) {
      if (isLoggable(Level.WARN, category)) {
        val (message, context) = messageProvider()
        // Context values reach log unchanged; formatValue renders them only once the line is
        // built.
        log(Level.WARN, category, scopeName, message, context)
      }
    }

    /** Logs a warning message only if WARN logging is enabled. */
    inline fun warn(message: () -> String) {
      if (isLoggable(Level.WARN, category)) {
        // With the default release global level of WARN, this is the lowest scoped level that
        // reaches logcat unless an override or property lowers it.
        log(Level.WARN, category, scopeName, message(), emptyMap())
      }
    }

    /** Logs an error message with context only if ERROR logging is enabled. */
    inline fun errorWithContext(messageProvider: () -> Pair<String, Map<String, Any>>) {
      if (isLoggable(Level.ERROR, category)) {
        val (message, context) = messageProvider()
        // ERROR passes whenever the effective level is ERROR or lower, and is filtered only when
        // the category is set to NONE.
        log(Level.ERROR, category, scopeName, message, context)
      }
    }

    /** Logs an error message only if ERROR logging is enabled. */
    inline fun error(message: () -> String) {
      if (isLoggable(Level.ERROR, category)) {
        // Same gate as errorWithContext but with no context suffix.
        log(Level.ERROR, category, scopeName, message(), emptyMap())
      }
    }

    /** Logs an error with exception details. */
    inline fun error(
        throwable: Throwable,
        messageProvider: () -> Pair<String, Map<String, Any>>,
    ) {
      if (isLoggable(Level.ERROR, category)) {
        val (message, context) = messageProvider()
        // The three exception keys are added after the caller's map, so they replace caller
        // entries with the same names. simpleName can be null, which is why log accepts nullable
        // context values.
        val contextWithException =
            context +
                mapOf(
                    "exception" to throwable::class.simpleName,
                    "exceptionMessage" to throwable.message,
                    "stackTrace" to Log.getStackTraceString(throwable),
                )
        // The callbacks receive this merged map, stack trace included, not just the caller's
        // context.
        log(Level.ERROR, category, scopeName, message, contextWithException)
      }
    }

    /** Times an operation and logs the result. */
    inline fun <T> timed(operationName: String, block: () -> T): T {
      // nanoTime is a monotonic clock, so the measured duration is not affected by wall-clock
      // changes while the block runs.
      val startTime = System.nanoTime()
      // The finally clause logs the duration even when the block throws; the exception still
      // reaches the caller, and the try expression returns the block's value.
      return try {
        block()
      } finally {
        // Nanoseconds are turned into fractional milliseconds, for example 2,345,678 ns becomes
        // 2.345678, which formatValue prints as 2.346.
        val durationMs = (System.nanoTime() - startTime) / 1_000_000.0
        // There is no level check before this call, so the context map is always built; log itself
        // drops the line unless DEBUG is enabled for the category.
        log(
            Level.DEBUG,
            category,
            scopeName,
            "Operation completed",
            mapOf("operation" to operationName, "durationMs" to durationMs),
        )
      }
    }
  }

  /**
   * Set override log level for a specific category. Overrides take precedence over global settings.
   *
   * @param category Category to configure
   * @param level Level to set
   */
  fun setCategoryLevel(category: Category, level: Level) {
    // An override takes precedence over both system properties. Setting NONE silences every level
    // for the category, because no level other than NONE has a priority of 5 or higher.
    categoryLevelOverrides[category] = level
  }

  /**
   * Clear any category-specific override.
   *
   * @param category Category to reset
   */
  fun clearCategoryLevel(category: Category) {
    // After removal the category falls back to its own system property, and then to the global
    // level.
    categoryLevelOverrides.remove(category)
  }

  /** Clear all level overrides. */
  fun clearAllCategoryLevels() {
    // Leaves per-category system properties and the global level in effect.
    categoryLevelOverrides.clear()
  }

  /**
   * Invalidate the cached log level. Call this if you've changed system properties and want
   * immediate effect.
   */
  fun invalidateLevelCache() {
    // Clearing the cached level alone makes the next getGlobalLevel call read the property again.
    cachedGlobalLevel = null
    // Resetting the time as well keeps the cache-age comparison consistent with the now-empty
    // cache.
    lastLevelCheckTime = 0
  }

  /**
   * Log verbose message with lazy context evaluation. Only evaluates the message and context if
   * the category's log level permits VERBOSE.
   *
   * @param category Log category
   * @param messageProvider Lambda that returns the message and context
   */
  inline fun verboseWithContext(
      category: Category,
      messageProvider: () -> Pair<String, Map<String, Any>>,
  ) {
    // Object-level helpers tag every line with GLOBAL_TAG, so the category bracket is the only
    // thing that tells their sources apart.
    if (isLoggable(Level.VERBOSE, category)) {
      val (message, context) = messageProvider()
      log(Level.VERBOSE, category, GLOBAL_TAG, message, context)
    }
  }

  /**
   * Log verbose message with lazy evaluation. Only evaluates the message if the category's log
   * level permits VERBOSE.
   *
   * @param category Log category
   * @param message Lambda that returns the message
   */
  inline fun verbose(category: Category, message: () -> String) {
    if (isLoggable(Level.VERBOSE, category)) {
      // The message lambda is not called when the check fails, so string templates inside it are
      // never built.
      log(Level.VERBOSE, category, GLOBAL_TAG, message(), emptyMap())
    }
  }

  /**
   * Log debug message with lazy context evaluation. Only evaluates the message and context if the
   * category's log level permits DEBUG.
   *
   * @param category Log category
   * @param messageProvider Lambda that returns the message and context
   */
  inline fun debugWithContext(
      category: Category,
      messageProvider: () -> Pair<String, Map<String, Any>>,
  ) {
    if (isLoggable(Level.DEBUG, category)) {
      val (message, context) = messageProvider()
      // Same pattern as the other WithContext helpers: check the level, run the provider,
      // destructure the pair, pass both parts to log.
      log(Level.DEBUG, category, GLOBAL_TAG, message, context)
    }
  }

  /**
   * Log debug message with lazy evaluation. Only evaluates the message if the category's log level
   * permits DEBUG.
   *
   * @param category Log category
   * @param message Lambda that returns the message
   */
  inline fun debug(category: Category, message: () -> String) {
    if (isLoggable(Level.DEBUG, category)) {
      // DEBUG passes only when the effective level is VERBOSE or DEBUG, priority 0 or 1.
      log(Level.DEBUG, category, GLOBAL_TAG, message(), emptyMap())
    }
  }

  /**
   * Log info message with lazy context evaluation. Only evaluates the message and context if the
   * category's log level permits INFO.
   *
   * @param category Log category
   * @param messageProvider Lambda that returns the message and context
   */
  inline fun infoWithContext(
      category: Category,
      messageProvider: () -> Pair<String, Map<String, Any>>,
  ) {
    if (isLoggable(Level.INFO, category)) {
      val (message, context) = messageProvider()
      // INFO is the fallback for an unrecognized global property value and the default global
      // level in debug builds, so these lines usually appear there.
      log(Level.INFO, category, GLOBAL_TAG, message, context)
    }
  }

  /**
   * Log info message with lazy evaluation. Only evaluates the message if the category's log level
   * permits INFO.
   *
   * @param category Log category
   * @param message Lambda that returns the message
   */
  inline fun info(category: Category, message: () -> String) {
    if (isLoggable(Level.INFO, category)) {
      // The tag is GLOBAL_TAG, so the bracketed line repeats SPATIAL as both prefix and tag.
      log(Level.INFO, category, GLOBAL_TAG, message(), emptyMap())
    }
  }

  /**
   * Log warning message with lazy context evaluation. Only evaluates the message and context if the
   * category's log level permits WARN.
   *
   * @param category Log category
   * @param messageProvider Lambda that returns the message and context
   */
  inline fun warnWithContext(
      category: Category,
      messageProvider: () -> Pair<String, Map<String, Any>>,
  ) {
    if (isLoggable(Level.WARN, category)) {
      val (message, context) = messageProvider()
      // The context map must be non-null, but its values may be any type that formatValue can
      // render.
      log(Level.WARN, category, GLOBAL_TAG, message, context)
    }
  }

  /**
   * Log warning message with lazy evaluation. Only evaluates the message if the category's log
   * level permits WARN.
   *
   * @param category Log category
   * @param message Lambda that returns the message
   */
  inline fun warn(category: Category, message: () -> String) {
    if (isLoggable(Level.WARN, category)) {
      // In release builds the default global level is WARN, so this is the lowest level shown
      // there without an override.
      log(Level.WARN, category, GLOBAL_TAG, message(), emptyMap())
    }
  }

  /**
   * Log error message with lazy context evaluation. Only evaluates the message and context if the
   * category's log level permits ERROR.
   *
   * @param category Log category
   * @param messageProvider Lambda that returns the message and context
   */
  inline fun errorWithContext(
      category: Category,
      messageProvider: () -> Pair<String, Map<String, Any>>,
  ) {
    if (isLoggable(Level.ERROR, category)) {
      val (message, context) = messageProvider()
      // Sent to Log.e inside log.
      log(Level.ERROR, category, GLOBAL_TAG, message, context)
    }
  }

  /**
   * Log error message with lazy evaluation. Only evaluates the message if the category's log level
   * permits ERROR.
   *
   * @param category Log category
   * @param message Lambda that returns the message
   */
  inline fun error(category: Category, message: () -> String) {
    if (isLoggable(Level.ERROR, category)) {
      // Filtered only when the effective level is NONE.
      log(Level.ERROR, category, GLOBAL_TAG, message(), emptyMap())
    }
  }

  /**
   * Log error message with exception details. Only evaluates if the category's log level permits
   * ERROR. Includes the full stack trace in the context.
   *
   * @param category Log category
   * @param throwable Exception to log
   * @param messageProvider Lambda that returns the message and context
   */
  inline fun error(
      category: Category,
      throwable: Throwable,
      messageProvider: () -> Pair<String, Map<String, Any>>,
  ) {
    if (isLoggable(Level.ERROR, category)) {
      val (message, context) = messageProvider()
      // The exception keys overwrite any caller keys with the same names, because the right-hand
      // map wins in the plus operator.
      val contextWithException =
          context +
              mapOf(
                  "exception" to throwable::class.simpleName,
                  "exceptionMessage" to throwable.message,
                  "stackTrace" to Log.getStackTraceString(throwable),
              )
      // Callbacks get the full stack trace string in the context map, while logcat gets it inside
      // the single formatted line.
      log(Level.ERROR, category, GLOBAL_TAG, message, contextWithException)
    }
  }

  /**
   * Create a scoped logger for repeated logging with the same category and tag. Useful for
   * component-specific logging.
   *
   * @param category Log category
   * @param scopeName Tag for the scope (e.g., "MyActivity", "RenderSystem")
   * @return Scoped logger instance
   *
   * Example:
   * ```kotlin
   * val logger = SpatialLogger.scoped(Category.LIFECYCLE, "MainActivity")
   * logger.info { "initializing" }
   * logger.debug { "loading resources" }
   * ```
   */
  fun scoped(category: Category, scopeName: String): ScopedLogger {
    // A ScopedLogger keeps only its category and scope name and reads the shared level state on
    // every call, so instances can be created freely and level changes apply to them at once.
    return ScopedLogger(category, scopeName)
  }

  /**
   * Time an operation and log the duration at debug level once the block finishes.
   *
   * @param category Log category
   * @param operationName Name of the operation being timed
   * @param block Code to execute
   * @return Result of the block
   *
   * Example:
   * ```kotlin
   * val result = SpatialLogger.timed(Category.MESH, "loadMesh") {
   *   meshLoader.load(url)
   * }
   * ```
   */
  inline fun <T> timed(category: Category, operationName: String, block: () -> T): T {
    // Unlike the scoped version, this one tags its line with GLOBAL_TAG and the given category.
    val startTime = System.nanoTime()
    // The try expression's value is the block result; finally runs on both normal return and
    // exception.
    return try {
      block()
    } finally {
      // Integer nanoseconds divided by a Double give fractional milliseconds; formatValue rounds
      // to three decimals.
      val durationMs = (System.nanoTime() - startTime) / 1_000_000.0
      // Checked only inside log, so the duration map is built even when DEBUG is filtered out.
      log(
          Level.DEBUG,
          category,
          GLOBAL_TAG,
          "Operation completed",
          mapOf("operation" to operationName, "durationMs" to durationMs),
      )
    }
  }

  /**
   * Log a method entry (debug level). Useful for tracing execution flow.
   *
   * @param category Log category
   * @param methodName Method being entered
   */
  inline fun enter(category: Category, methodName: () -> String) {
    // The methodName lambda runs only when DEBUG passes, so an expensive name lookup costs nothing
    // otherwise.
    if (isLoggable(Level.DEBUG, category)) {
      // The Pair is built and destructured at once, giving a message such as "ENTER: load" with no
      // context suffix.
      val (message, context) = Pair("ENTER: ${methodName()}", emptyMap<String, Any>())
      log(Level.DEBUG, category, GLOBAL_TAG, message, context)
    }
  }

  /**
   * Log a method exit (debug level). Useful for tracing execution flow.
   *
   * @param category Log category
   * @param methodName Method exiting
   */
  inline fun exit(category: Category, methodName: () -> String) {
    if (isLoggable(Level.DEBUG, category)) {
      // Mirrors enter with an "EXIT: " prefix, so an entry and an exit line can be matched by
      // method name.
      val (message, context) = Pair("EXIT: ${methodName()}", emptyMap<String, Any>())
      log(Level.DEBUG, category, GLOBAL_TAG, message, context)
    }
  }

  /**
   * Checks if a log level is enabled for a category.
   *
   * @param level The log level to check
   * @param category The category to check
   * @return True if the level would be logged for the category
   */
  fun isLoggable(level: Level, category: Category): Boolean {
    // Public for the same reason as log: every public inline helper calls it directly.
    val effectiveLevel = getEffectiveLevel(category)
    // A higher priority means more severe. For example, with an effective WARN (3), DEBUG (1)
    // fails since 1 is less than 3, and ERROR (4) passes.
    return level.priority >= effectiveLevel.priority
  }

  /**
   * Logs an execution checkpoint under the SPATIALSDK_EXEC tag.
   * Format: [checkpoint] EXECUTING
   *
   * @param checkpoint The checkpoint name/location
   * @param context Optional context key-value pairs
   */
  fun execStart(checkpoint: String, context: Map<String, Any> = emptyMap()) {
    // Gated on INFO for LIFECYCLE, so checkpoints follow that category's override or property
    // rather than a category of their own.
    if (!isLoggable(Level.INFO, Category.LIFECYCLE)) return

    // Uses the same key=value rendering as log, so values with spaces are quoted the same way.
    val contextStr = if (context.isNotEmpty()) {
      " | " + context.entries.joinToString(" ") { "${it.key}=${formatValue(it.value)}" }
    } else ""

    // Written with Log.i directly, with no timestamp or category bracket, and no callbacks are
    // invoked.
    val message = "[$checkpoint] EXECUTING$contextStr"
    Log.i(EXEC_TAG, message)
  }

  /**
   * Logs an execution checkpoint completion under the SPATIALSDK_EXEC tag.
   * Format: [checkpoint] FINISHED
   *
   * @param checkpoint The checkpoint name/location
   * @param context Optional context key-value pairs
   */
  fun execFinish(checkpoint: String, context: Map<String, Any> = emptyMap()) {
    // Same gate as execStart, so start and finish lines are always enabled or disabled together.
    if (!isLoggable(Level.INFO, Category.LIFECYCLE)) return

    val contextStr = if (context.isNotEmpty()) {
      " | " + context.entries.joinToString(" ") { "${it.key}=${formatValue(it.value)}" }
    } else ""

    // Matches execStart's format except for the FINISHED marker.
    val message = "[$checkpoint] FINISHED$contextStr"
    Log.i(EXEC_TAG, message)
  }

  /**
   * Gets the effective log level for a category, considering overrides and system properties.
   *
   * @param category The category to check
   * @return The effective log level
   */
  fun getEffectiveLevel(category: Category): Level {
    // Check category-specific override first
    categoryLevelOverrides[category]?.let {
      // Returning from inside let leaves getEffectiveLevel at once, skipping every property read.
      return it
    }

    // Check category-specific system property
    try {
      // android.os.SystemProperties is not part of the public SDK, so it is reached by reflection.
      // When that fails, for example outside Android, the catch block falls through to the global
      // level.
      val systemPropertiesClass = Class.forName("android.os.SystemProperties")
      val getMethod =
          systemPropertiesClass.getMethod("get", String::class.java, String::class.java)
      // The static get is invoked with a null receiver and an empty default, so an empty result
      // means the property is unset. This per-category lookup runs on every call and is not
      // cached; only the global level is.
      val categoryLevel = getMethod.invoke(null, "$PROP_PREFIX.${category.name}", "") as String
      // An empty or unset value skips to the global level.
      if (categoryLevel.isNotEmpty()) {
        // Matching ignores case, so "debug" selects DEBUG. A value that matches no level is
        // ignored, and the global level applies instead.
        Level.entries.find { it.name.equals(categoryLevel, ignoreCase = true) }?.let {
          return it
        }
      }
    } catch (e: Exception) {
      // Ignore reflection errors
    }

    // Fall back to global level
    return getGlobalLevel()
  }

  /**
   * Internal log method that does the actual work. Re-checks the level before writing.
   *
   * @param level Log level
   * @param category Log category
   * @param tag Tag (class name, scope name, etc.)
   * @param message Log message
   * @param context Additional context key-value pairs
   */
  fun log(
      level: Level,
      category: Category,
      tag: String,
      message: String,
      context: Map<String, Any?>,
  ) {
    // Checked again because log is public and can be called directly, and because timed calls it
    // with no check of its own.
    if (!isLoggable(level, category)) return

    // A single timestamp is used both in the formatted line and in the callback, so sinks and
    // logcat agree on the time.
    val timestamp = System.currentTimeMillis()
    // SimpleDateFormat is not thread-safe, so each thread gets its own through the ThreadLocal. If
    // get returns null, the raw millisecond count is printed instead.
    val formattedTimestamp = timestampFormat.get()?.format(Date(timestamp)) ?: timestamp.toString()
    // Entries are joined with single spaces after " | ", for example " | url=a.glb count=3".
    val contextStr =
        if (context.isNotEmpty()) {
          " | " + context.entries.joinToString(" ") { "${it.key}=${formatValue(it.value)}" }
        } else {
          ""
        }

    // Uses the enum name such as MESH, not displayName, giving for example
    // "[SPATIAL][MESH][HH:mm:ss.SSS][Loader] Loaded | count=3".
    val fullMessage =
        "[$GLOBAL_TAG][${category.name}][$formattedTimestamp][$tag] $message$contextStr"

    // The when must cover every Level; the NONE branch writes nothing to logcat.
    when (level) {
      Level.VERBOSE -> Log.v(GLOBAL_TAG, fullMessage)
      Level.DEBUG -> Log.d(GLOBAL_TAG, fullMessage)
      Level.INFO -> Log.i(GLOBAL_TAG, fullMessage)
      Level.WARN -> Log.w(GLOBAL_TAG, fullMessage)
      Level.ERROR -> Log.e(GLOBAL_TAG, fullMessage)
      Level.NONE -> {}
    }

    // Call callbacks
    synchronized(callbackLock) {
      // Callbacks run after the logcat write and while callbackLock is held, so add and remove
      // calls from other threads wait until every callback returns.
      logCallbacks.forEach { callback ->
        try {
          // Callbacks get the unformatted message and the original context map, not the built
          // line.
          callback.onLog(level, category, tag, message, context, timestamp)
        } catch (e: Exception) {
          // The exception is caught per callback, so one failing sink does not stop the others or
          // reach the caller.
          Log.e(GLOBAL_TAG, "Log callback error: ${e.message}")
        }
      }
    }
  }

  /**
   * Used only by getEffectiveLevel, after the override map and the category property have both
   * found nothing.
   */
  private fun getGlobalLevel(): Level {
    val now = System.currentTimeMillis()

    // Use cached value if still valid to reduce system property read overhead
    cachedGlobalLevel?.let {
      // For example, after a read at 1,000 ms, calls up to 5,999 ms return the cached level, and a
      // call at 6,000 ms reads the property again.
      if (now - lastLevelCheckTime < LEVEL_CACHE_DURATION_MS) {
        return it
      }
    }

    // Two threads can both find the cache expired and both read the property; each stores the same
    // result, so this is harmless.
    val levelStr =
        try {
          val systemPropertiesClass = Class.forName("android.os.SystemProperties")
          val getMethod =
              systemPropertiesClass.getMethod("get", String::class.java, String::class.java)
          // DEFAULT_LEVEL is passed as the property default, so an unset property yields INFO in
          // debug builds and WARN otherwise.
          getMethod.invoke(null, "$PROP_PREFIX.level", DEFAULT_LEVEL) as String
        } catch (e: Exception) {
          // A reflection failure uses the same build-dependent default as an unset property.
          DEFAULT_LEVEL
        }

    // An unrecognized string, such as a misspelled level, falls back to INFO whatever the build
    // type.
    val result = Level.entries.find { it.name.equals(levelStr, ignoreCase = true) } ?: Level.INFO
    // The cached value and its time are written as two separate volatile stores.
    cachedGlobalLevel = result
    // The cache window starts from this read.
    lastLevelCheckTime = now
    return result
  }

  /**
   * A getter, so BuildConfig.DEBUG is read each time the global property is fetched, not stored
   * once.
   */
  private val DEFAULT_LEVEL: String
    get() = if (BuildConfig.DEBUG) "INFO" else "WARN"

  // Cached timestamp formatter to avoid allocations per log call
  private val timestampFormat: ThreadLocal<SimpleDateFormat> =
      ThreadLocal.withInitial { SimpleDateFormat("HH:mm:ss.SSS", Locale.US) }

  /**
   * Formats a value for logging.
   *
   * @param value The value to format
   * @return Formatted string representation
   */
  private fun formatValue(value: Any?): String {
    // Strings containing a space, "|" or "=" are wrapped in double quotes with inner quotes
    // escaped, so "a b" prints as "\"a b\"" and key=value pairs stay separable. Collections and
    // arrays recurse into "[1,2]", maps into "{k:v}" with keys left unformatted, and Float or
    // Double values get three decimals in US locale, so 1.5 prints as 1.500.
    return when (value) {
      // Null values, including null elements inside collections reached by recursion, print as the
      // literal text null.
      null -> "null"
      is String -> if (value.contains(' ') || value.contains('|') || value.contains('=')) "\"${value.replace("\"", "\\\"")}\"" else value
      is Collection<*> -> "[${value.joinToString(",") { formatValue(it) } }]"
      is Array<*> -> "[${value.joinToString(",") { formatValue(it) } }]"
      is Map<*, *> -> "{${value.entries.joinToString(",") { "${it.key}:${formatValue(it.value)}" } }}"
      is Float -> String.format(Locale.US, "%.3f", value)
      is Double -> String.format(Locale.US, "%.3f", value)
      else -> value.toString()
    }
  }
}
