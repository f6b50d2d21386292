/*
 * Draws a shared dot cursor for active local controllers and turns each controller's pose into
 * scene input events once per frame. execute() first builds the cursor mesh resources, then
 * handles each active controller from preBuiltQuery. Each controller first tries a short
 * direct-touch segment; if that hits nothing, it casts a longer pointer ray. Each pointer hit
 * fills one quad slot in the shared triangle mesh, and unused slots are cleared afterwards. Hits
 * and misses go to the scene, the locomotion system and the input state machine. Direction
 * overrides and the enable flags are set from outside and are read on the next execute().
 */
package com.meta.spatial.vr

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import com.meta.spatial.core.BuiltQuery
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.ComponentManager
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.GetComponentException
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Quaternion
import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase
import com.meta.spatial.core.Vector3
import com.meta.spatial.runtime.AlphaMode
import com.meta.spatial.runtime.ButtonBits
import com.meta.spatial.runtime.SceneMaterial
import com.meta.spatial.runtime.SceneMesh
import com.meta.spatial.runtime.SceneObject
import com.meta.spatial.runtime.SceneTexture
import com.meta.spatial.runtime.TriangleMesh
import com.meta.spatial.toolkit.AvatarAttachment
import com.meta.spatial.toolkit.Controller
import com.meta.spatial.toolkit.Transform

@Deprecated(
    "This system is deprecated and has been replaced by IsdkSystem. To use this system instead, " +
        "change the inputSystemType argument on VrFeature."
)
public class InputSystem(public val locomotionSystem: LocomotionSystem, val ctx: Context) :
    SystemBase() {

    /**
     * Number of cursor quads filled on the last frame that drew any. The next such frame uses it
     * to blank slots it no longer fills.
     */
    private var lastContactPoints: Int = 0
    private var rightHandDirectionOverride: Vector3? = null
    private var leftHandDirectionOverride: Vector3? = null
    /**
     * Length of the pointer search ray, in the units of the controller's transform. The drawn
     * laser is still capped separately at 0.25.
     */
    public var maxPointerDistance: Float = 5.0f
    public var active: Boolean = true
        private set
    public var directInputEnabled: Boolean = true
        private set
    /**
     * Capacity of the cursor mesh in quads. Each quad uses 4 vertices and 12 indices, so the mesh
     * holds 80 vertices and 240 indices.
     */
    private val maxContactPoints = 20

    /**
     * Masks that define which buttons count as a press. touchButtons counts only during direct
     * touch; selectButtons decides whether the pointer cursor is drawn as actuated.
     */
    public var touchButtons: Int = ButtonBits.ButtonTriggerL or ButtonBits.ButtonTriggerR
    public var selectButtons: Int =
        ButtonBits.ButtonA or
            ButtonBits.ButtonX or
            ButtonBits.ButtonTriggerL or
            ButtonBits.ButtonTriggerR

    private val inputStateMachine: InputStateMachine = InputStateMachine()

    public var cursorScale: Float = DEFAULT_CURSOR_SCALE
    public var cursorDepthScale: Float = DEFAULT_CURSOR_DEPTH_SCALE
    public var cursorActuatedRatio: Float = DEFAULT_CURSOR_ACTUATED_RATIO
    public var cursorScaleMultiplier: Float = DEFAULT_CURSOR_SCALE_MULTIPLIER

    /**
     * Matches only entities that have a Controller, are local, and whose Controller's isActive
     * data is true.
     */
    public val preBuiltQuery: BuiltQuery =
        Query.where { has(Controller.id) }
            .filter { isLocal() and by(Controller.isActiveData).isEqualTo(true) }
            .build()

    private val headPose: Pose
        get() = getScene().getViewerPose()

    private lateinit var triMesh: TriangleMesh
    private lateinit var cursorMesh: SceneMesh
    private lateinit var cursor: SceneObject

    /**
     * Builds the triangle mesh once; the lateinit check makes later calls return at once.
     * decodeResource giving null makes requireNotNull throw, so a missing dot bitmap fails on the
     * first frame. Every slot is filled with zero positions and all-zero indices. The zero indices
     * make degenerate triangles, so no quad shows until drawContactPoint writes it.
     */
    private fun ensureCursorResources() {
        if (::triMesh.isInitialized) {
            return
        }

        val dotImg: Bitmap =
            requireNotNull(BitmapFactory.decodeResource(ctx.resources, R.drawable.dot_cursor)) {
                "BitmapFactory.decodeResource returned null for dot_cursor"
            }
        // Sized for maxContactPoints quads. The second array appears to give one index range from
        // 0 to 240, which puts every triangle under the single translucent, unlit, dot-textured
        // material.
        triMesh =
            TriangleMesh(
                maxContactPoints * 4,
                maxContactPoints * 12,
                intArrayOf(0, maxContactPoints * 12),
                arrayOf(
                    SceneMaterial(
                        SceneTexture(dotImg),
                        AlphaMode.TRANSLUCENT_POST,
                        SceneMaterial.UNLIT_SHADER,
                    )
                ),
            )

        for (i in 0 until maxContactPoints) {
            val posArray =
                floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f) // 4 vertices, 3 comps
            val normArray =
                floatArrayOf(
                    0f,
                    0f,
                    1f,
                    0f,
                    0f,
                    1f,
                    0f,
                    0f,
                    1f,
                    0f,
                    0f,
                    1f,
                ) // Normals along +Z
            val uvArray =
                floatArrayOf(0f, 0f, 1f, 0f, 1f, 1f, 0f, 1f) // UV coords for the quad (0,0)-(1,1)
            val matIndexArray =
                intArrayOf(
                    -1,
                    -1,
                    -1,
                    -1,
                ) // 4 vertices, color -1 (0xFFFFFFFF, opaque white)

            triMesh.updateGeometry(i * 4, posArray, normArray, uvArray, matIndexArray)
            triMesh.updatePrimitives(
                i * 12,
                intArrayOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
            )
        }

        // Wraps the filled triangle mesh in a scene mesh. execute() refreshes it from triMesh
        // whenever it draws cursors.
        cursorMesh = SceneMesh.fromTriangleMesh(triMesh, false)
    }

    /**
     * Borrows a pooled AvatarAttachment and tries to read this entity's attachment into it. A null
     * result makes the three side checks below answer false.
     */
    private fun avatarAttachmentOf(controllerEntity: Entity): AvatarAttachment? {
        val cm: ComponentManager = requireNotNull(EntityContext.getComponentManager())
        val typeId = cm.typeID(AvatarAttachment::class)
        val attachmentPool = controllerEntity.dataModel.getOrCreatePool(AvatarAttachment::class)
        return controllerEntity.tryReadIntoComponent(
            attachmentPool.borrow(controllerEntity.id),
            typeId,
        )
    }

    /**
     * True for a right controller or a right hand. execute() uses this to choose the right button
     * mask for direct touch; every other entity gets the left mask.
     */
    private fun isRightControllerOrRightHand(controllerEntity: Entity): Boolean {
        val attachment = avatarAttachmentOf(controllerEntity) ?: return false
        return attachment.type == "right_controller" || attachment.type == "right_hand"
    }

    private fun isLeftHand(controllerEntity: Entity): Boolean {
        val attachment = avatarAttachmentOf(controllerEntity) ?: return false
        return attachment.type == "left_hand"
    }

    private fun isRightHand(controllerEntity: Entity): Boolean {
        val attachment = avatarAttachmentOf(controllerEntity) ?: return false
        return attachment.type == "right_hand"
    }

    private val SEPARATOR = ". "

    public companion object {
        private val FROM_COMPONENT = "] from component: ["
        private val FAILED_PREFIX = "Failed to get component "

        // Cursor/controller defaults
        public val DEFAULT_CURSOR_SCALE: Float = 0.00032f
        public val DEFAULT_CURSOR_DEPTH_SCALE: Float = 0.0112f
        public val DEFAULT_CURSOR_ACTUATED_RATIO: Float = 40f / 48f
        public val DEFAULT_CURSOR_SCALE_MULTIPLIER: Float = 0.75f
    }

    /**
     * Writes one square quad into slot pointCount, centred on thisPoint and lying in the plane
     * perpendicular to normal. The quad's side length is 2 × radius. Calls with pointCount at or
     * beyond capacity are dropped, so at most 20 cursors show per frame.
     */
    private fun drawContactPoint(
        pointCount: Int,
        thisPoint: Vector3,
        normal: Vector3,
        radius: Float,
        color: Color,
    ) {
        if (pointCount >= maxContactPoints) {
            return
        }

        // Builds two axes in the quad's plane. When the normal is nearly vertical (|y| ≥ 0.9),
        // crossing it with up would give an almost zero vector, so the right axis is used instead.
        val tangent: Vector3 =
            if (kotlin.math.abs(normal.y) < 0.9f) {
                normal.cross(Vector3.Up).normalize()
            } else {
                normal.cross(Vector3.Right).normalize()
            }
        val bitangent: Vector3 = normal.cross(tangent).normalize()

        val tangentScaled = Vector3(tangent.x * radius, tangent.y * radius, tangent.z * radius)
        val bitangentScaled =
            Vector3(bitangent.x * radius, bitangent.y * radius, bitangent.z * radius)

        // Corners run counter-clockwise around the centre as −b−t, −b+t, +b+t, +b−t. For radius
        // 0.01, the corners sit 0.01 along each axis, giving a 0.02-wide square.
        val vertices =
            arrayOf(
                Vector3(
                    thisPoint.x - bitangentScaled.x - tangentScaled.x,
                    thisPoint.y - bitangentScaled.y - tangentScaled.y,
                    thisPoint.z - bitangentScaled.z - tangentScaled.z,
                ),
                Vector3(
                    thisPoint.x - bitangentScaled.x + tangentScaled.x,
                    thisPoint.y - bitangentScaled.y + tangentScaled.y,
                    thisPoint.z - bitangentScaled.z + tangentScaled.z,
                ),
                Vector3(
                    thisPoint.x + bitangentScaled.x + tangentScaled.x,
                    thisPoint.y + bitangentScaled.y + tangentScaled.y,
                    thisPoint.z + bitangentScaled.z + tangentScaled.z,
                ),
                Vector3(
                    thisPoint.x + bitangentScaled.x - tangentScaled.x,
                    thisPoint.y + bitangentScaled.y - tangentScaled.y,
                    thisPoint.z + bitangentScaled.z - tangentScaled.z,
                ),
            )

        val vOffset = pointCount * 4
        // Passing null for normals and UVs leaves the values set in ensureCursorResources
        // unchanged. The per-vertex colour carries the cursor's alpha.
        triMesh.updateGeometry(
            vOffset,
            floatArrayOf(
                vertices[0].x,
                vertices[0].y,
                vertices[0].z,
                vertices[1].x,
                vertices[1].y,
                vertices[1].z,
                vertices[2].x,
                vertices[2].y,
                vertices[2].z,
                vertices[3].x,
                vertices[3].y,
                vertices[3].z,
            ),
            null,
            null,
            intArrayOf(color.toArgb(), color.toArgb(), color.toArgb(), color.toArgb()),
        )
        // Two triangles in each winding order (0,1,2 / 0,2,3 and then 0,2,1 / 0,3,2), so the quad
        // can be seen from both sides.
        triMesh.updatePrimitives(
            pointCount * 12,
            intArrayOf(
                vOffset + 0,
                vOffset + 1,
                vOffset + 2,
                vOffset + 0,
                vOffset + 2,
                vOffset + 3,
                vOffset + 0,
                vOffset + 2,
                vOffset + 1,
                vOffset + 0,
                vOffset + 3,
                vOffset + 2,
            ),
        )
    }

    /**
     * For each controller, a direct-touch hit skips the pointer path. The pointer path is the only
     * one that adds cursor quads and updates the locomotion result and the state machine. After
     * the loop, the cursor object is created on first use, which needs scene to be non-null. Then
     * the mesh is refreshed or hidden.
     */
    override fun execute() {
        if (!active) {
            return
        }

        ensureCursorResources()

        // The state machine gets the scene the first time one is seen and keeps it from then on.
        if (inputStateMachine.scene == null) {
            inputStateMachine.scene = getScene()
        }

        // Counts quads written this frame and is the next free slot index; all controllers share
        // it.
        var pointCount = 0

        for (controllerEntity in Query.eval(preBuiltQuery)) {
            val controllerBase: ComponentBase =
                try {
                    val controllerPool =
                        controllerEntity.dataModel.getOrCreatePool(Controller::class)
                    // Reads into a pooled instance that is recycled at the end of the iteration. A
                    // GetComponentException becomes a detailed message through componentError; any
                    // other failure is wrapped with a short message.
                    controllerEntity.readIntoComponent(controllerPool.borrow(controllerEntity.id))
                } catch (e: GetComponentException) {
                    throw componentError(e, Controller::class.java, controllerEntity)
                } catch (e: Exception) {
                    throw RuntimeException(
                        FAILED_PREFIX + Controller::class.java + " for entity " + controllerEntity,
                        e,
                    )
                }
            val controllerComponent = controllerBase as Controller

            // Skip controller processing while the locomotion system reports the controllers in use
            if (locomotionSystem.areControllersInUse()) {
                continue
            }

            val transformBase: ComponentBase =
                try {
                    val transformPool =
                        controllerEntity.dataModel.getOrCreatePool(Transform::class)
                    controllerEntity.readIntoComponent(transformPool.borrow(controllerEntity.id))
                } catch (e: GetComponentException) {
                    throw componentError(e, Transform::class.java, controllerEntity)
                } catch (e: Exception) {
                    throw RuntimeException(
                        FAILED_PREFIX + Transform::class.java + " for entity " + controllerEntity,
                        e,
                    )
                }
            val transform = transformBase as Transform
            val t = transform.transform

            // If a direction override is set for the left/right hand, replace the hand's rotation
            // so that raycasting and laser drawing use the overridden direction.
            val overrideDir: Vector3? =
                when {
                    isRightHand(controllerEntity) -> rightHandDirectionOverride
                    isLeftHand(controllerEntity) -> leftHandDirectionOverride
                    else -> null
                }
            if (overrideDir != null) {
                // Rotation looks towards the override direction. Position is preserved.
                t.q = Quaternion.lookRotation(overrideDir)
            }

            val scene = this.getScene()
            val unwoundOrigin = Vector3(0f)

            // Maps the local origin through the pose, which gives the controller's world position.
            val worldOrigin = t * unwoundOrigin

            var drewCursor = false
            // Direct touch casts a 0.2-long segment along local +Z. It needs both the controller's
            // own flag and the system-wide directInputEnabled.
            if (controllerComponent.directTouchEnabled && directInputEnabled) {
                val unwoundTarget = Vector3(0f, 0f, 0.2f)
                val worldTarget = t * unwoundTarget
                val intersection = scene?.lineSegmentIntersect(worldOrigin, worldTarget)

                if (intersection != null) {
                    val direction = (worldTarget - worldOrigin).normalize()
                    val normalizedDist = direction * intersection.distance
                    val pointToDraw = worldOrigin + normalizedDist
                    val isRightController = isRightControllerOrRightHand(controllerEntity)

                    var buttonState: Int
                    if (isRightController) {
                        buttonState = touchButtons and ButtonBits.RightButtonMask
                    } else {
                        buttonState = touchButtons and ButtonBits.LeftButtonMask
                    }

                    // Only a hit closer than 0.1 keeps the touch buttons. Anything farther counts
                    // as no buttons, so the laser is red and no press is reported even though the
                    // segment hit.
                    if (
                        intersection.distance < 0.2f / 2f
                    ) { // half the touch line distance
                        buttonState = buttonState
                    } else {
                        buttonState = 0
                    }

                    // XOR with the last stored state gives the bits that flipped. Example:
                    // previous 0, now the right-trigger bit, so changed holds just that bit.
                    // Storing the new state and calling setComponent makes the next frame compare
                    // against it.
                    val buttonsChanged =
                        controllerComponent.directTouchButtonState xor buttonState
                    controllerComponent.directTouchButtonState = buttonState

                    controllerEntity.setComponent(controllerComponent)

                    if (controllerComponent.laserEnabled) {
                        scene?.drawDebugLine(
                            worldOrigin,
                            pointToDraw,
                            Color.valueOf(if (buttonState != 0) Color.GREEN else Color.RED),
                            0,
                        )
                    }
                    scene?.onInput(
                        intersection,
                        controllerEntity,
                        buttonsChanged,
                        buttonState,
                    )
                    drewCursor = true
                }
            }

            // Pointer path, used when direct touch is off or its segment found nothing. Here the
            // button state comes from the Controller component rather than touchButtons.
            if (!drewCursor) {
                val buttonState = controllerComponent.buttonState
                val buttonsChanged = controllerComponent.changedButtons
                val maxDist = 0.25f

                val searchTargetWorldPos = t * Vector3(0f, 0f, maxPointerDistance)
                val intersection =
                    scene?.lineSegmentIntersect(worldOrigin, searchTargetWorldPos)

                val direction = (searchTargetWorldPos - worldOrigin).normalize()
                // The laser stops at the hit, or at maxPointerDistance if there is none, and is
                // then capped at 0.25. For example, a hit at 3 still draws only a 0.25 line,
                // fading from half-alpha white to transparent.
                val maxLengthAlongRay = intersection?.distance ?: maxPointerDistance
                val rayLength = kotlin.math.min(maxLengthAlongRay, maxDist)
                val normalizedDist = direction * rayLength
                val pointToDraw = worldOrigin + normalizedDist

                val laserEnabled = controllerComponent.laserEnabled
                if (laserEnabled) {
                    scene?.drawDebugLine(
                        worldOrigin,
                        pointToDraw,
                        Color.valueOf(1.0f, 1.0f, 1.0f, 0.5f),
                        Color.valueOf(1.0f, 1.0f, 1.0f, 0.0f),
                        0,
                    )
                }
                if (intersection != null) {
                    // faceDot > 0 means the ray travels the same way as the normal. In that case
                    // the cursor moves against the normal; otherwise it moves along it. Either way
                    // it sits 0.01 off the surface on the side the ray comes from.
                    val faceDot =
                        intersection.normal.x * direction.x +
                            intersection.normal.y * direction.y +
                            intersection.normal.z * direction.z
                    // Offset the cursor slightly off the surface, towards the controller side
                    val intersectOffset =
                        if (faceDot > 0f) {
                            intersection.point - intersection.normal * 0.01f
                        } else {
                            intersection.point + intersection.normal * 0.01f
                        }
                    val actuated = (selectButtons and buttonState) != 0

                    // The size grows with head distance so the cursor keeps a steady apparent
                    // size. Example: at distance 2, 0.00032 + 0.0112·2 = 0.02272, and × 0.75 gives
                    // 0.01704. When actuated, it is further scaled by 40/48, giving 0.0142.
                    val baseSize =
                        if (actuated) {
                            cursorActuatedRatio *
                                (cursorScale +
                                    (cursorDepthScale *
                                        headPose
                                            .t
                                            .distanceTo(intersection.point)))
                        } else {
                            cursorScale +
                                (cursorDepthScale *
                                    headPose
                                        .t
                                        .distanceTo(intersection.point))
                        }
                    val cursorSize = cursorScaleMultiplier * baseSize
                    val alpha = if (actuated) 1.0f else 0.5f

                    drawContactPoint(
                        pointCount,
                        intersectOffset,
                        intersection.normal,
                        cursorSize,
                        Color.valueOf(1.0f, 1.0f, 1.0f, alpha),
                    )

                    // The slot is counted even when drawContactPoint dropped it for being over
                    // capacity. That keeps pointCount as the number of pointer hits this frame.
                    pointCount++
                    val onInputResult =
                        scene?.onInput(
                            intersection,
                            controllerEntity,
                            buttonsChanged,
                            buttonState,
                        )

                    // Tells locomotion whether the scene reported this hit as handled. Both false
                    // and null count as not handled.
                    locomotionSystem.setControllerInputResult(
                        controllerEntity,
                        onInputResult == true,
                    )
                } else {
                    scene?.onNoIntersectionInput(
                        controllerEntity,
                        buttonsChanged,
                        buttonState,
                    )
                }
                // Runs for hits and misses alike, so the state machine sees every pointer frame
                // together with the select mask.
                inputStateMachine.updateState(
                    intersection,
                    controllerEntity,
                    buttonState,
                    buttonsChanged,
                    selectButtons,
                )
            }
            controllerComponent.recycle()
            transform.recycle()
        }

        if (!::cursor.isInitialized) {
            cursor = SceneObject(getScene(), cursorMesh, "cursor", null)
            cursor.shouldFrustumCull(false)
        }

        // Blanks the slots used last frame but not this one, then pushes all changes to the
        // rendered mesh. When nothing was drawn, the cursor is only hidden and lastContactPoints
        // keeps its old value.
        if (pointCount > 0) {
            val emptyTriangle = intArrayOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)
            for (i in pointCount until lastContactPoints) {
                triMesh.updatePrimitives(i * 12, emptyTriangle)
            }

            cursorMesh.updateWithTriangleMesh(triMesh, false)
            cursor.setIsVisible(true)
            lastContactPoints = pointCount
        } else {
            cursor.setIsVisible(false)
        }
    }

    /**
     * Disabling stops execute() at its first check, so the cursor also has to be hidden here or it
     * would stay on screen. The cursor exists only after the first active frame, hence the check.
     */
    public fun enableInput(enabled: Boolean) {
        active = enabled
        if (!enabled && ::cursor.isInitialized) {
            cursor.setIsVisible(false)
        }
    }

    public fun enableDirectInput(enabled: Boolean) {
        directInputEnabled = enabled
    }

    /**
     * A non-null direction rotates the left hand's pose to look that way from the next frame on;
     * null restores tracked rotation.
     */
    public fun setLeftHandDirectionOverride(lookDirection: Vector3?) {
        leftHandDirectionOverride = lookDirection
    }

    public fun setRightHandDirectionOverride(lookDirection: Vector3?) {
        rightHandDirectionOverride = lookDirection
    }

    /**
     * Each resource is released only if it was created, because execute() may never have run.
     */
    override fun destroy() {
        super.destroy()
        if (::triMesh.isInitialized) {
            triMesh.destroy()
        }
        if (::cursor.isInitialized) {
            cursor.destroy()
        }
        if (::cursorMesh.isInitialized) {
            cursorMesh.destroy()
        }
    }

    /**
     * Builds a RuntimeException around the read failure. When an attribute ID is present, it
     * reflects the component class's static Companion and looks up the attribute's name in
     * attributeMetaData. If any reflection step fails, the message falls back to the numeric ID.
     * Example: "Failed to get component X for entity E. Error retrieving attribute: [Attribute:
     * "n"] from component: [X]: msg".
     */
    private fun componentError(
        e: GetComponentException,
        requestedType: Class<*>,
        entity: Entity,
    ): RuntimeException {
        val baseMessage = FAILED_PREFIX + requestedType.name + " for entity " + entity
        val detailedMessage: String

        if (e.attributeId != null) {
            // Err from a specific attribute
            var attributeName: String? = null
            val attrId = e.attributeId!!
            try {
                val companionField = requestedType.getDeclaredField("Companion")
                val companion = companionField.get(null) as? ComponentCompanion
                if (companion != null) {
                    val metadata = companion.attributeMetaData()?.get(attrId)
                    if (metadata?.second != null) {
                        attributeName = metadata.second
                    }
                }
            } catch (ignored: Exception) {
                // Silently ignore and fall back to ID if any reflection step fails
            }

            var attributeDescription = "Attribute: \"$attributeName\""
            if (attributeName == null) {
                attributeDescription = "Attribute ID: " + e.attributeId
            }
            val subMessage =
                "Error retrieving attribute: [" + attributeDescription + FROM_COMPONENT + requestedType.name + "]"

            detailedMessage = baseMessage + SEPARATOR + subMessage + ": " + (e.message ?: "Unknown error")
        } else {
            // Err accessing the component itself
            detailedMessage = baseMessage + ": " + (e.message ?: "Unknown error")
        }

        return RuntimeException(detailedMessage, e)
    }
}
