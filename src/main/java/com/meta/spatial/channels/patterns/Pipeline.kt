/*
 * Extension functions build channel stages: each one creates a fresh in-process output channel,
 * launches a coroutine in the given scope that collects the source channel's flow, writes
 * transformed, filtered, expanded or unchanged values to the output, and closes the output when
 * the source flow completes. The output is returned before any value moves, so stages chain by
 * calling the next extension on the returned channel. createPipeline uses pipe repeatedly to
 * string together a numbered series of stages.
 */
package com.meta.spatial.channels.patterns

import com.meta.spatial.channels.BufferOverflow
import com.meta.spatial.channels.ObjectChannel
import com.meta.spatial.channels.impl.InProcessChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Pipeline operations for transforming data through multiple channel stages.
 *
 * Pipelines allow you to chain transformations:
 * ```kotlin
 * ObjectChannels.stateDeclaration<Double>("scoreMultiplied")
 *   .pipe(pipelineScope) { score -> (score * 2.0) }
 *   .pipeTap(pipelineScope) { score -> println("Doubled: $score") }
 * ```
 */

/**
 * Transform the values flowing through this channel to a new channel.
 *
 * The output channel is closed once this channel's flow completes.
 *
 * @param T the input value type
 * @param R the output value type
 * @param scope coroutine scope for the transformation pipeline
 * @param transform suspending function to transform values
 * @return a new ObjectChannel producing transformed values
 */
inline fun <reified T : Any, reified R : Any> ObjectChannel<T>.pipe(
    scope: CoroutineScope,
    noinline transform: suspend (T) -> R,
): ObjectChannel<R> {
  // The type token is the reified R's qualified name; Kotlin gives null for local or anonymous
  // classes, so the JVM class name is used instead. The buffer holds 64 values, and
  // a full buffer suspends the forwarding send until the reader catches up.
  val output: ObjectChannel<R> =
      InProcessChannel(
          typeToken = R::class.qualifiedName ?: R::class.java.name,
          capacity = 64,
          onBufferOverflow = BufferOverflow.SUSPEND,
      )

  // Collection runs in its own coroutine, so the call returns at once, and cancelling the scope
  // stops the stage.
  scope.launch {
    asFlow().collect { value -> output.send(transform(value)) }
    // Close runs only after collect returns normally, so a source whose flow never completes, or a
    // transform that throws, leaves the output open.
    output.close()
  }

  return output
}

/**
 * Transform values with a transformation that may return null.
 * Null results are dropped.
 *
 * @param T the input value type
 * @param R the output value type
 * @param scope coroutine scope for the transformation pipeline
 * @param transform suspending function to transform values (may return null)
 * @return a new ObjectChannel producing the non-null transformed values
 */
inline fun <reified T : Any, reified R : Any> ObjectChannel<T>.pipeNotNull(
    scope: CoroutineScope,
    noinline transform: suspend (T) -> R?,
): ObjectChannel<R> {
  val output: ObjectChannel<R> =
      InProcessChannel(
          typeToken = R::class.qualifiedName ?: R::class.java.name,
          capacity = 64,
          onBufferOverflow = BufferOverflow.SUSPEND,
      )

  scope.launch {
    // A null result sends nothing, so an input mapped to null yields no output while later inputs
    // still flow.
    asFlow().collect { value -> transform(value)?.let { output.send(it) } }
    output.close()
  }

  return output
}

/**
 * Transform each value to multiple outputs.
 *
 * @param T the input value type
 * @param R the output value type
 * @param scope coroutine scope for the transformation pipeline
 * @param transform suspending function to transform each value to multiple outputs
 * @return a new ObjectChannel producing multiple values per input
 */
inline fun <reified T : Any, reified R : Any> ObjectChannel<T>.pipeMany(
    scope: CoroutineScope,
    noinline transform: suspend (T) -> List<R>,
): ObjectChannel<R> {
  val output: ObjectChannel<R> =
      InProcessChannel(
          typeToken = R::class.qualifiedName ?: R::class.java.name,
          capacity = 64,
          onBufferOverflow = BufferOverflow.SUSPEND,
      )

  scope.launch {
    // Outputs are sent in list order, one at a time; an empty list emits nothing, and a list of
    // three emits three values for one input.
    asFlow().collect { value -> transform(value).forEach { output.send(it) } }
    output.close()
  }

  return output
}

/**
 * Add side effects without changing the channel values.
 * Useful for logging, metrics, debugging, etc.
 *
 * @param T the channel value type
 * @param scope coroutine scope for the side effect
 * @param action suspending function to perform side effect
 * @return a new ObjectChannel forwarding the unchanged values (for chaining)
 */
inline fun <reified T : Any> ObjectChannel<T>.pipeTap(
    scope: CoroutineScope,
    noinline action: suspend (T) -> Unit,
): ObjectChannel<T> {
  val output: ObjectChannel<T> =
      InProcessChannel(
          typeToken = T::class.qualifiedName ?: T::class.java.name,
          capacity = 64,
          onBufferOverflow = BufferOverflow.SUSPEND,
      )

  scope.launch {
    asFlow().collect { value ->
      action(value)
      // The action finishes before the value is forwarded, so a slow action delays every
      // downstream reader.
      output.send(value)
    }
    output.close()
  }

  return output
}

/**
 * Create a pipeline of transformations.
 *
 * Example:
 * ```kotlin
 * val (input, output) = createPipeline<Double>(pipelineScope, stages = 3) { stageIndex, score ->
 *   when (stageIndex) {
 *     0 -> score * 2.0
 *     1 -> score + 10.0
 *     2 -> score / 2.0
 *     else -> score
 *   }
 * }
 * ```
 *
 * @param T the value type
 * @param scope coroutine scope for the pipeline
 * @param stages number of transformation stages
 * @param process suspending function for each stage (receives stage index and value)
 * @return a pair of (input channel, final output channel)
 */
inline fun <reified T : Any> createPipeline(
    scope: CoroutineScope,
    stages: Int,
    noinline process: suspend (stageIndex: Int, T) -> T,
): Pair<ObjectChannel<T>, ObjectChannel<T>> {
  val input: ObjectChannel<T> =
      InProcessChannel(
          typeToken = T::class.qualifiedName ?: T::class.java.name,
          capacity = 64,
          onBufferOverflow = BufferOverflow.THROW,
      )
  // With stages of zero or less, repeat runs no iterations and the same input channel is returned
  // as both ends of the pair.
  var current = input

  // Each stage captures its own stageIndex, so with stages = 3 a value passes process(0, v), then
  // process(1, ...), then process(2, ...), each in a separate coroutine.
  repeat(stages) { stageIndex ->
    current = current.pipe(scope) { value -> process(stageIndex, value) }
  }

  // Values must be sent into input; current is the last stage's output, closed in turn once
  // input's flow completes.
  return input to current
}
