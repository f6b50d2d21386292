/*
 * Hosts a panel's content on the surface held by PanelSurface, either by launching an Activity
 * inside a TaskContainer (when an Intent is given) or by showing a View in a Presentation on a
 * VirtualDisplay (when getView is given). Construction picks the path and resolves reflection
 * handles for input injection once. dispatchEvent then routes motion events to whichever host
 * exists, falling back to the root view. Injections run on a single-thread executor, and
 * resolveInput blocks on the latest one. resize stores the new dimensions first, then resizes the
 * host and fires the content-ready callback at most once; destroy tears everything down.
 */
package com.meta.spatial.runtime

import android.app.Activity
import android.app.Presentation
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.os.RemoteException
import android.view.InputEvent
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager

import com.meta.spatial.core.DoNotStrip
import com.meta.spatial.core.SpatialLogger
import com.meta.spatial.core.SpatialSDKExperimentalAPI

import horizonos.app.container.TaskContainer
import horizonos.app.container.TaskContainerManager
import horizonos.view.VolumetricWindowToken

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

import kotlin.jvm.internal.Ref

import vros.os.VrosBuild

/**
 * Base implementation for PanelDisplay that handles the common lifecycle shared by all display
 * modes (TaskContainer, VirtualDisplay, etc).
 */
open class PanelDisplayBase(
    protected val ctx: Context,
    var panelSurface: PanelSurface,
    surfaceDPI: Int,
    protected val getView: ((Context) -> View)? = null,
    protected val intent: Intent? = null,
    protected val themeResourceId: Int = 0,
    /** Called when a TaskContainer is auto-released by the system. */
    protected val onAutoReleased: (() -> Unit)? = null,
    /** When false, input injection and display setup are skipped during construction. */
    initializeInfra: Boolean = true,
) {

  /**
   * Non-null only after the TaskContainer path succeeded; cleared by the auto-release callback or
   * by destroy, after which dispatchEvent and resize skip the container branch.
   */
  protected var taskContainer: TaskContainer? = null
  protected var virtualDisplay: VirtualDisplay? = null
  var presentation: Presentation? = null
    protected set

  /**
   * Filled by initInputInjection; any handle stays null if its lookup failed, and a null
   * setDisplayIdMethod or injectInputEventMethod disables the VirtualDisplay branch of
   * dispatchEvent.
   */
  protected var instanceInputManagerObject: Any? = null
  protected var injectInputEventMethod: Method? = null
  protected var setDisplayIdMethod: Method? = null

  /**
   * Read fresh on every access, so after resize swaps panelSurface, callers get the new surface;
   * throws IllegalArgumentException when the panel surface has none.
   */
  protected val surface: Surface
    get() {
      val s = panelSurface.surface
      require(s != null) { "PanelSurface.surface must not be null" }
      return s
    }

  /**
   * Passed to the TaskContainer as its callback executor, so onAutoReleased runs on this thread
   * rather than the caller's.
   */
  protected val mExecutor: Executor = Executors.newSingleThreadExecutor()

  /**
   * A single thread keeps injected events in submission order; latestInputFuture tracks only the
   * last submitted job.
   */
  private val inputExecutor = Executors.newSingleThreadExecutor()
  private var latestInputFuture: Future<*>? = null
  protected var imm: InputMethodManager? = null
  var rootView: View? = null
    protected set
  /**
   * Start at the panel surface's size; resize overwrites them, and
   * scheduleAfterResizedContentReady compares the view's size against these values.
   */
  var widthInPx: Int = panelSurface.widthInPx
    protected set
  var heightInPx: Int = panelSurface.heightInPx
    protected set
  var surfaceDPI: Int = surfaceDPI

  /**
   * With getView, the VirtualDisplay path is used and the IME manager is kept so dispatchEvent can
   * stop while the soft keyboard accepts text; otherwise the Activity path requires a non-null
   * intent.
   */
  init {
    if (initializeInfra) {
      initInputInjection()
      if (getView != null) {
        initVirtualDisplay()
        imm = ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
      } else {
        initActivityDisplay()
      }
    }
  }

  /**
   * Looks up the InputManager singleton, its injectInputEvent(InputEvent, int) and
   * MotionEvent.setDisplayId(int) by reflection. Each failure is only logged; handles resolved
   * before the failing step keep their values and the rest stay null.
   */
  protected fun initInputInjection() {
    try {
      val classInputManager = Class.forName("android.hardware.input.InputManager")
      val getInstanceMethod = classInputManager.getDeclaredMethod("getInstance")
      getInstanceMethod.setAccessible(true)
      instanceInputManagerObject = getInstanceMethod.invoke(classInputManager)

      injectInputEventMethod =
          requireNotNull(instanceInputManagerObject)
              .javaClass
              .getDeclaredMethod("injectInputEvent", InputEvent::class.java, Int::class.javaPrimitiveType)
      requireNotNull(injectInputEventMethod).setAccessible(true)
      setDisplayIdMethod =
          MotionEvent::class.java.getDeclaredMethod("setDisplayId", Int::class.javaPrimitiveType!!)
    } catch (e: ClassNotFoundException) {
      logger.errorWithContext { "ClassNotFoundException" to mapOf("exception" to "$e") }
    } catch (e: NoSuchMethodException) {
      logger.errorWithContext { "NoSuchMethodException" to mapOf("exception" to "$e") }
    } catch (e: IllegalAccessException) {
      logger.errorWithContext { "IllegalAccessException" to mapOf("exception" to "$e") }
    } catch (e: InvocationTargetException) {
      logger.errorWithContext { "InvocationTargetException" to mapOf("exception" to "$e") }
    }
  }

  /**
   * Tries to create a [TaskContainer] for this panel. Returns the container on success, or null if
   * [TaskContainerManager] is not available (classes missing, service unavailable, or creation
   * returned null). The caller decides what to do on failure.
   */
  private fun tryGetTaskContainer(ctx: Context, baseContext: Context): TaskContainer? {
    // The createTaskContainer result is returned straight from the try block; a device lacking the
    // container classes or methods surfaces as the caught linkage errors and yields null.
    return try {
      val taskContainerManager = ctx.getSystemService(TaskContainerManager::class.java)
      if (taskContainerManager == null) {
        logger.error { "Unable to get TaskContainerManager" }
        return null
      }

      val callback =
          object : TaskContainerManager.TaskContainerCallback {
            @DoNotStrip
            override fun onAutoReleased(container: TaskContainer) {
              // Reacts only when the released container is the one currently held, so a release of
              // some other container cannot clear this panel's state or fire its callback.
              if (container == taskContainer) {
                logger.debug { "TaskContainer auto-released" }
                taskContainer = null
                onAutoReleased?.invoke()
              }
            }
          }

      // Only the branch for SDK version 76 and above passes panelSurface.isProtected; the other
      // call uses the overload without it.
      if (VrosBuild.getSdkVersion() >= 76) {
        // baseContext must be an Activity here; the cast throws ClassCastException otherwise,
        // which none of the catch blocks handle.
        taskContainerManager.createTaskContainer(
            baseContext as Activity,
            widthInPx,
            heightInPx,
            surfaceDPI,
            panelSurface.isProtected,
            surface,
            mExecutor,
            callback,
        )
      } else {
        taskContainerManager.createTaskContainer(
            baseContext as Activity,
            widthInPx,
            heightInPx,
            surfaceDPI,
            surface,
            mExecutor,
            callback,
        )
      }
    } catch (e: ClassNotFoundException) {
      logger.errorWithContext { "ClassNotFoundException" to mapOf("exception" to "$e") }
      null
    } catch (e: NoClassDefFoundError) {
      logger.errorWithContext { "NoClassDefFoundError" to mapOf("exception" to "$e") }
      null
    } catch (e: NoSuchMethodError) {
      logger.errorWithContext { "NoSuchMethodError" to mapOf("exception" to "$e") }
      null
    }
  }

  protected open fun initActivityDisplay() {
    requireNotNull(intent)
    // Cloned so the added flags never alter the caller's Intent.
    val mutableIntent = intent.clone() as Intent
    mutableIntent.addFlags(
        Intent.FLAG_ACTIVITY_NEW_TASK or
            Intent.FLAG_ACTIVITY_NO_ANIMATION
    )

    try {
      // If ctx is a ContextWrapper, unwrap its base context.
      val baseContext = (ctx as? ContextWrapper)?.baseContext ?: ctx

      // When no container can be created, the activity is never started and taskContainer stays
      // null; rootView is also null on this path, so dispatchEvent then drops events.
      val localTaskContainer = tryGetTaskContainer(ctx, baseContext)
      if (localTaskContainer != null) {
        taskContainer = localTaskContainer
        localTaskContainer.startActivity(mutableIntent)
      }
    } catch (e: RemoteException) {
      logger.infoWithContext { "Unable to start the activity" to mapOf("exception" to "$e") }
    }
  }

  /**
   * Creates a VirtualDisplay that renders into the panel surface at the current width, height and
   * DPI, then shows a Presentation on it. The presentation field is assigned last, so during
   * recreateVirtualDisplay the old presentation stays readable until the new one is shown.
   */
  protected fun initVirtualDisplay() {
    val displayManager = ctx.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
    // VIRTUAL_DISPLAY_FLAG_PUBLIC | VIRTUAL_DISPLAY_FLAG_PRESENTATION | VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY
    val flags = 11
    virtualDisplay =
        displayManager.createVirtualDisplay("vr", widthInPx, heightInPx, surfaceDPI, surface, flags)

    val presentationDisplay = requireNotNull(virtualDisplay).display
    val displayContext = ctx.createDisplayContext(presentationDisplay)
    val newPresentation =
        object :
            Presentation(
                displayContext,
                presentationDisplay,
                themeResourceId,
            ) {
          override fun onStart() {
            logger.debug { "Presentation::onStart" }
            super.onStart()
          }

          override fun onAttachedToWindow() {
            logger.debug { "Presentation::onAttachedToWindow" }
            super.onAttachedToWindow()
          }

          override fun dispatchKeyEvent(event: KeyEvent): Boolean {
            // Swallow KEYCODE_FORWARD key events.
            if (KeyEvent.KEYCODE_FORWARD == event.keyCode) {
              return true
            }
            return super.dispatchKeyEvent(event)
          }
        }

    // The view is built from the Presentation's context, so it inflates against the virtual
    // display and the given theme.
    val view = requireNotNull(getView).invoke(newPresentation.context)
    rootView = view
    newPresentation.setContentView(
        requireNotNull(rootView),
        ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        ),
    )
    newPresentation.show()

    // Ensure Presentation window has proper layout parameters
    val presentationWindow = newPresentation.window
    // The relayout is posted so it runs after the shown window has been attached and laid out
    // once.
    if (presentationWindow != null) {
      presentationWindow.setLayout(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT,
      )
      presentationWindow.decorView.post { relayoutRootView() }
    } else {
      // Fallback: if we can't access the window, at least request layout on rootView
      rootView?.post { relayoutRootView() }
    }
    presentation = newPresentation
  }

  /**
   * Dispatches a MotionEvent either to the TaskContainer (via IPC inject), the VirtualDisplay (via
   * setDisplayId + InputManager injection), or directly to the rootView.
   */
  open fun dispatchEvent(motionEvent: MotionEvent, isGenericEvent: Boolean) {
    // do not inject the input event when Software Keyboard is shown
    if (imm?.isAcceptingText ?: false) {
      logger.info { "Software Keyboard was shown" }
      return
    }

    // Fields are copied into locals so each queued job captures a consistent snapshot, even if
    // destroy or resize changes the fields before the job runs.
    val localTaskContainer = taskContainer
    val localVirtualDisplay = virtualDisplay
    val localSetDisplayIdMethod = setDisplayIdMethod
    val localInjectInputEventMethod = injectInputEventMethod
    val localInstanceInputManagerObject = instanceInputManagerObject
    if (localTaskContainer != null) {
      // The caller may recycle its event after returning, so the queued job works on its own copy
      // and recycles that copy in finally.
      val motionEventCopy = MotionEvent.obtain(motionEvent)
      latestInputFuture =
          inputExecutor.submit(
              Runnable {
                try {
                  localTaskContainer.injectMotionEvent(motionEventCopy)
                } catch (e: RemoteException) {
                  logger.errorWithContext { "Failed to inject an input event" to mapOf("exception" to "$e") }
                } catch (e: IllegalStateException) {
                  logger.errorWithContext {
                    "Tried to inject input event on released task container" to
                        mapOf("exception" to "$e")
                  }
                } finally {
                  motionEventCopy.recycle()
                }
              }
          )
    } else if (localVirtualDisplay != null &&
        localSetDisplayIdMethod != null &&
        localInjectInputEventMethod != null) {
      val motionEventCopy = MotionEvent.obtain(motionEvent)
      latestInputFuture =
          inputExecutor.submit(
              Runnable {
                try {
                  // The copy is retargeted to the virtual display's id before injection, so it
                  // reaches that display rather than the default one.
                  localSetDisplayIdMethod.invoke(motionEventCopy, localVirtualDisplay.display.displayId)
                  localInjectInputEventMethod.invoke(
                      localInstanceInputManagerObject,
                      motionEventCopy,
                      0, /* INPUT_EVENT_INJECTION_SYNC_NONE */
                  )
                } catch (e: IllegalAccessException) {
                  logger.errorWithContext { "IllegalAccessException" to mapOf("exception" to "$e") }
                } catch (e: IllegalArgumentException) {
                  logger.errorWithContext { "IllegalArgumentException" to mapOf("exception" to "$e") }
                } catch (e: InvocationTargetException) {
                  logger.errorWithContext { "InvocationTargetException" to mapOf("exception" to "$e") }
                } finally {
                  motionEventCopy.recycle()
                }
              }
          )
    } else if (rootView != null) {
      // With no container or display host, events go to the view synchronously on the calling
      // thread; generic events such as hover or scroll take the generic path.
      if (isGenericEvent) {
        rootView?.dispatchGenericMotionEvent(motionEvent)
      } else {
        rootView?.dispatchTouchEvent(motionEvent)
      }
    }
  }

  /**
   * Blocks until the most recently submitted injection finishes; because the executor has one
   * thread, earlier jobs finish first, so this waits for all queued input. Any failure, including
   * interruption or an execution error, is logged and swallowed.
   */
  fun resolveInput() {
    try {
      val currentFuture = latestInputFuture
      latestInputFuture = null
      currentFuture?.get()
    } catch (e: Exception) {
      logger.errorWithContext { "Error resolving pending input" to mapOf("exception" to "$e") }
    }
  }

  @SpatialSDKExperimentalAPI
  open fun resize(
      newPanelSurface: PanelSurface,
      newWidthInPx: Int,
      newHeightInPx: Int,
      dpi: Int,
      onResizedContentReady: (() -> Unit)? = null,
      resizeReadinessHandler: PanelResizeReadinessHandler? = null,
  ) {
    // Dimensions and panelSurface are updated before resizing, so the surface getter and the
    // readiness check both see the new values.
    widthInPx = newWidthInPx
    heightInPx = newHeightInPx
    surfaceDPI = dpi
    panelSurface = newPanelSurface
    var resizedDisplay = false
    // Shared flag ensures onResizedContentReady fires at most once across the TaskContainer,
    // VirtualDisplay and fallback paths.
    val contentReadyInvoked = Ref.BooleanRef()

    taskContainer?.let { container ->
      try {
        // Readiness is signalled right after resize and setSurface succeed; on failure it is only
        // logged, resizedDisplay stays false, and unless a VirtualDisplay exists the fallback
        // below fires the callback.
        container.resize(newWidthInPx, newHeightInPx, dpi)
        container.setSurface(surface)
        contentReadyInvoked.resizeContentReady(onResizedContentReady)
        resizedDisplay = true
      } catch (e: Exception) {
        logger.errorWithContext { "Failed to resize TaskContainer" to mapOf("exception" to "$e") }
      }
    }

    virtualDisplay?.let { localVirtualDisplay ->
      resizedDisplay = true
      val contentReadyCallback = contentReadyInvoked.resizeContentReadyCallback(onResizedContentReady)
      val resized =
          localVirtualDisplay.resizeVirtualDisplay(
              newWidthInPx,
              newHeightInPx,
              dpi,
              contentReadyCallback,
              resizeReadinessHandler,
          )
      // A failed in-place resize rebuilds the display and presentation at the new size and signals
      // readiness at once; if the relayout path already fired, the shared flag makes this a no-op.
      if (!resized) {
        recreateVirtualDisplay()
        contentReadyInvoked.resizeContentReady(onResizedContentReady)
      }
    }

    if (!resizedDisplay) {
      logger.warn { "PanelDisplay.resize() called but no TaskContainer or VirtualDisplay exists" }
      contentReadyInvoked.resizeContentReady(onResizedContentReady)
    }
  }

  /**
   * Wraps the once-only trigger in a plain lambda so it can be handed to code that accepts only a
   * callback.
   */
  private fun Ref.BooleanRef.resizeContentReadyCallback(
      onResizedContentReady: (() -> Unit)?,
  ): () -> Unit = {
    resizeContentReady(onResizedContentReady)
  }

  /**
   * Example: the first call sets element to true and invokes the callback; a second call, from
   * another resize path or a late listener, returns without invoking it.
   */
  private fun Ref.BooleanRef.resizeContentReady(onResizedContentReady: (() -> Unit)?) {
    if (!element) {
      element = true
      onResizedContentReady?.invoke()
    }
  }

  private fun VirtualDisplay.resizeVirtualDisplay(
      newWidthInPx: Int,
      newHeightInPx: Int,
      dpi: Int,
      onResizedContentReady: (() -> Unit)?,
      resizeReadinessHandler: PanelResizeReadinessHandler?,
  ): Boolean {
    return try {
      // The surface is detached during the resize and the new panelSurface's surface is then
      // attached; any exception returns false so the caller recreates the display.
      setSurface(null)
      resize(newWidthInPx, newHeightInPx, dpi)
      setSurface(this@PanelDisplayBase.surface)
      relayoutRootView(onResizedContentReady, resizeReadinessHandler)
      true
    } catch (e: Exception) {
      logger.errorWithContext { "Failed to resize VirtualDisplay" to mapOf("exception" to "$e") }
      false
    }
  }

  private fun relayoutRootView(
      onResizedContentReady: (() -> Unit)? = null,
      resizeReadinessHandler: PanelResizeReadinessHandler? = null,
  ) {
    // Readiness wiring is set up before layout is requested below, so the pre-draw listener sees
    // the resulting layout pass. With a handler, the handler decides readiness; without a root
    // view the callback fires immediately.
    if (onResizedContentReady != null) {
      if (resizeReadinessHandler == null) {
        scheduleAfterResizedContentReady(rootView, onResizedContentReady)
      } else {
        val view = rootView
        if (view != null) {
          resizeReadinessHandler.awaitReady(view, onResizedContentReady)
        } else {
          onResizedContentReady.invoke()
        }
      }
    }
    // Forces the root view and the presentation window back to MATCH_PARENT and requests layout,
    // so both fill the resized display.
    rootView?.let { view ->
      val params =
          view.layoutParams
              ?: ViewGroup.LayoutParams(
                  ViewGroup.LayoutParams.MATCH_PARENT,
                  ViewGroup.LayoutParams.MATCH_PARENT,
              )
      params.width = ViewGroup.LayoutParams.MATCH_PARENT
      params.height = ViewGroup.LayoutParams.MATCH_PARENT
      view.layoutParams = params
      view.requestLayout()
      view.invalidate()
    }

    presentation?.let { presentation ->
      presentation.window?.let { window ->
        window.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        )
        window.decorView.requestLayout()
        window.decorView.invalidate()
      }
    }
  }

  /**
   * Fires onReady once the view has laid out at exactly widthInPx by heightInPx with no pending
   * layout and that frame was committed, or when the view detaches, or after
   * RESIZE_READY_BACKSTOP_MS, whichever comes first. A missing or detached view resolves at once.
   */
  private fun scheduleAfterResizedContentReady(view: View?, onReady: () -> Unit) {
    if (view == null || !view.isAttachedToWindow || !view.viewTreeObserver.isAlive) {
      onReady()
      return
    }

    // Refs let the listeners remove themselves and each other and share the single resolved flag.
    val resolved = Ref.BooleanRef()
    val preDrawListener = Ref.ObjectRef<ViewTreeObserver.OnPreDrawListener?>()
    val attachListener = Ref.ObjectRef<View.OnAttachStateChangeListener?>()
    attachListener.element =
        object : View.OnAttachStateChangeListener {
          override fun onViewAttachedToWindow(v: View) = Unit

          override fun onViewDetachedFromWindow(v: View) {
            resolveScheduledReady(resolved, onReady, view, attachListener, preDrawListener)
          }
        }
    view.addOnAttachStateChangeListener(attachListener.element)

    preDrawListener.element =
        ViewTreeObserver.OnPreDrawListener {
          // Example: after resizing to 800x600, a pre-draw still at 400x300 keeps waiting; the
          // first pass at 800x600 with no layout requested removes this listener and waits for the
          // frame commit.
          if (
              !resolved.element &&
                  view.width == widthInPx &&
                  view.height == heightInPx &&
                  !view.isLayoutRequested
          ) {
            view.viewTreeObserver
                .takeIf { it.isAlive }
                ?.removeOnPreDrawListener(preDrawListener.element)
            preDrawListener.element = null
            // Resolution is posted to the view's message queue rather than run inside the commit
            // callback itself.
            view.viewTreeObserver?.registerFrameCommitCallback {
              view.post { resolveScheduledReady(resolved, onReady, view, attachListener, preDrawListener) }
            }
          }
          // Returning true lets every draw proceed; this listener only observes.
          true
        }
    view.viewTreeObserver.addOnPreDrawListener(preDrawListener.element)
    // Resolve anyway if the resized content never reports ready in time.
    view.postDelayed(
        { resolveScheduledReady(resolved, onReady, view, attachListener, preDrawListener) },
        RESIZE_READY_BACKSTOP_MS,
    )
  }

  /**
   * isAlive is checked first because a ViewTreeObserver that is no longer alive throws when
   * listeners are removed from it.
   */
  private fun cleanupScheduledListeners(
      view: View,
      attachListener: Ref.ObjectRef<View.OnAttachStateChangeListener?>,
      preDrawListener: Ref.ObjectRef<ViewTreeObserver.OnPreDrawListener?>,
  ) {
    view.viewTreeObserver.takeIf { it.isAlive }?.removeOnPreDrawListener(preDrawListener.element)
    attachListener.element?.let(view::removeOnAttachStateChangeListener)
  }

  /**
   * The resolved flag makes this idempotent: whichever of detach, frame commit or the backstop
   * comes first cleans up and fires onReady, and the later ones do nothing.
   */
  private fun resolveScheduledReady(
      resolved: Ref.BooleanRef,
      onReady: () -> Unit,
      view: View,
      attachListener: Ref.ObjectRef<View.OnAttachStateChangeListener?>,
      preDrawListener: Ref.ObjectRef<ViewTreeObserver.OnPreDrawListener?>,
  ) {
    if (resolved.element) return
    resolved.element = true
    cleanupScheduledListeners(view, attachListener, preDrawListener)
    onReady()
  }

  /**
   * The new display and presentation are created, overwriting the fields, before the old ones are
   * dismissed and released, so a host is always assigned.
   */
  private fun recreateVirtualDisplay() {
    val oldVirtualDisplay = virtualDisplay
    val oldPresentation = presentation
    initVirtualDisplay()
    oldPresentation?.apply { if (isShowing) dismiss() }
    oldVirtualDisplay?.release()
  }

  /**
   * Each host is released and its field cleared, so dispatchEvent and resize no longer reach it.
   * The input executor stops accepting new jobs, but jobs already queued still run.
   */
  open fun destroy() {
    presentation?.apply { if (isShowing) dismiss() }
    presentation = null
    taskContainer?.close()
    taskContainer = null
    virtualDisplay?.release()
    virtualDisplay = null
    rootView = null
    inputExecutor.shutdown()
    (mExecutor as? ExecutorService)?.shutdown()
  }

  /**
   * The container's top activity; null on the VirtualDisplay path or once the container is
   * released.
   */
  open val componentName: ComponentName?
    get() = taskContainer?.topActivity

  /**
   * The base class has no volumetric window and always returns null; subclasses may override this.
   */
  open fun getVolumetricWindowToken(): VolumetricWindowToken? {
    return null
  }

  companion object {
    /**
     * Upper bound on waiting for resized content before onReady fires anyway.
     */
    private const val RESIZE_READY_BACKSTOP_MS = 500L
    private val logger = SpatialLogger.scoped(SpatialLogger.Category.PANEL, "PanelDisplay")
  }
}
