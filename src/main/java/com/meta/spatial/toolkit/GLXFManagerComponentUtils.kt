/*
 * Turns the component data stored in a GLXF node's extras into live component instances.
 * getComponentsFromGLXFNode walks extras.meta_spatial.components and creates each component from
 * its class name through the ComponentManager held by EntityContext. It then passes every
 * attribute object to parseAndSetComponentAttribute, which handles a few component-specific cases
 * first, checks the declared type against the component's own attribute type, and decodes the JSON
 * "value" by type before writing it with setComponentDataValue. Entity-typed attributes are not
 * written here; they are appended to the shared GLXFEntityManager.entityAttributeReferenceList.
 * Nothing is caught on the way up, so one bad attribute makes the whole node call throw.
 */
package com.meta.spatial.toolkit

import android.content.Context
import android.net.Uri
import com.meta.spatial.core.AttributePrimitive
import com.meta.spatial.core.Color4
import com.meta.spatial.core.ComponentBase
import com.meta.spatial.core.ComponentManager
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.PakManager
import com.meta.spatial.core.Pose
import com.meta.spatial.core.Vector2
import com.meta.spatial.core.Vector3
import com.meta.spatial.core.Vector4
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal object GLXFManagerComponentUtils {
  private const val TAG = "GLXFManagerComponentUtils"

  /**
   * Parses a GLXF node and returns the associated components (from its `extras` field).
   *
   * @param nodeJson The node JSON object to parse.
   * @return A set of components found in the node, or an empty set if there are none.
   */
  fun getComponentsFromGLXFNode(
      nodeJson: JSONObject,
      context: Context,
      parentPakName: String? = null,
  ): Set<ComponentBase> {
    // Every step uses opt*, so a missing extras, meta_spatial or components object at any level
    // yields an empty set rather than an exception.
    val extrasObject = nodeJson.optJSONObject("extras")
    val metaObject = extrasObject?.optJSONObject("meta_spatial")
    val nodeExtraComponents = metaObject?.optJSONObject("components")
    if (nodeExtraComponents == null) {
      return emptySet()
    }

    val components = mutableSetOf<ComponentBase>()
    // Each key is a fully qualified component class name, and its value must be an object;
    // getJSONObject throws JSONException otherwise.
    for (componentName in nodeExtraComponents.keys()) {
      val componentAttributes: JSONObject = nodeExtraComponents.getJSONObject(componentName)
      val componentInstance =
          createComponent(componentName, componentAttributes, context, parentPakName)
      // A null here comes only from createInstance returning a null first element, because a class
      // that cannot be loaded makes createComponent throw instead.
      if (componentInstance != null) {
        components.add(componentInstance)
      }
    }
    return components
  }

  /**
   * Creates a component using an attributes JSON object.
   *
   * @param componentClass The fully qualified class name of the component.
   * @param componentAttributes The JSON object containing the component attributes.
   * @return The created component with its attributes set, or null if the component could not be
   *   created.
   */
  private fun createComponent(
      componentClass: String,
      componentAttributes: JSONObject,
      context: Context,
      parentPakName: String? = null,
  ): ComponentBase? {
    // A ComponentManager must already be attached to EntityContext before any node is parsed;
    // otherwise the first component makes this throw.
    val componentManager =
        EntityContext.getComponentManager()
            ?: throw IllegalStateException(
                "ComponentManager is not associated with EntityContext when trying to load $componentClass"
            )
    // Only the instance is used; the Boolean second element of the pair is ignored.
    val component = createComponentInstance(componentClass, componentManager).first
    if (component != null) {
      // Attributes are applied in JSON key order. Each key is only the attribute's name, while the
      // keyString inside its object addresses the component data.
      for (attributeName in componentAttributes.keys()) {
        val attribute = componentAttributes.getJSONObject(attributeName)
        parseAndSetComponentAttribute(component, attributeName, attribute, context, parentPakName)
      }
    }
    return component
  }

  /**
   * Parses a JSON representation of a component attribute and updates the component property
   * accordingly.
   *
   * @param component The component instance to update.
   * @param attributeName The name of the attribute.
   * @param jsonAttribute The JSON representation of the attribute.
   */
  private fun parseAndSetComponentAttribute(
      component: ComponentBase,
      attributeName: String,
      jsonAttribute: JSONObject,
      context: Context,
      parentPakName: String? = null,
  ) {
    // Only JSONException is converted here, into an IllegalArgumentException naming the attribute.
    // The RuntimeException, IllegalArgumentException and IllegalStateException thrown below
    // propagate as they are.
    try {
      val attributeType: GLXFAttributeTypeReference = getAttributeType(jsonAttribute)
      // optString returns an empty string when "type" is absent, so a missing type and an empty
      // type both fail here.
      if (attributeType.type.isEmpty()) {
        throw RuntimeException("No type found for attribute $attributeName")
      }
      val attributeID: String = jsonAttribute.optString("keyString")
      if (attributeID.isEmpty()) {
        throw RuntimeException("No resource ID found for attribute $attributeName")
      }
      // On the Panel component the string is a resource reference such as "@layout/x" and is
      // stored as the resolved int id. It is handled before the generic type check and the when
      // below, which would otherwise store the raw string.
      if (component::class.qualifiedName == "com.meta.spatial.toolkit.Panel" &&
          attributeName == "panel" &&
          attributeType.type == "String") {
        val resourceIDString = jsonAttribute.getString("value")
        val attributeValue: Int = resourceIDStringToInt(resourceIDString, context)
        component.setComponentDataValue(attributeID, attributeValue)
        return
      }
      // On the Audio component a string or file-picker path is parsed and stored as a Uri instead
      // of a String.
      if (component::class.qualifiedName == "com.meta.spatial.toolkit.Audio" &&
          attributeName == "audio" &&
          (attributeType.type == "String" ||
              attributeType.type == "PathByFilePicker")) {
        val audioFileURI = Uri.parse(jsonAttribute.getString("value"))

        component.setComponentDataValue(attributeID, audioFileURI)
        return
      }
      // Animated's startTime is intercepted before the type check, whatever type the JSON
      // declares.
      if (handleSpecialTimeCase(
          component, jsonAttribute, attributeID, attributeName, attributeType)) {
        return
      }
      val componentAttributeType = component.getComponentDataAttributeType(attributeID)

      // Map the GLXF attribute type string to corresponding AttributePrimitive and
      // compare types.
      val glxfAttributeType = GLXF_ATTRIBUTE_TYPE_MAP[attributeType.type]
      // The mismatch check runs only when the component has this keyString and the GLXF type is in
      // the map, so enum type names skip it and reach the else branch. For example, "Boolean" maps
      // to INT, so a Boolean is accepted for an int attribute and stored as 1 or 0.
      if (component.hasComponentData(attributeID) &&
          glxfAttributeType != null &&
          glxfAttributeType != componentAttributeType) {
        throw IllegalArgumentException(
            "The JSON attribute \"${attributeName}\" for component ${component::class.qualifiedName} is of type: " +
                "$componentAttributeType, which is not compatible with the input's type: ${attributeType.type}")
      }

      // Parse the JSON attribute according to its type and set the component
      // property.
      when (attributeType.type) {
        "Float" -> {
          // JSON numbers are read as double and narrowed to Float, so any precision beyond float
          // is lost.
          val attributeValue = jsonAttribute.getDouble("value").toFloat()
          component.setComponentDataValue(attributeID, attributeValue)
        }

        "Int" -> {
          val attributeValue = jsonAttribute.getInt("value")
          component.setComponentDataValue(attributeID, attributeValue)
        }

        "Long" -> {
          val attributeValue: Long = jsonAttribute.getLong("value")
          component.setComponentDataValue(attributeID, attributeValue)
        }

        "Boolean" -> {
          val attributeValue =
              if (jsonAttribute.getBoolean("value")) {
                1
              } else {
                0
              }
          component.setComponentDataValue(attributeID, attributeValue)
        }

        // Treating color4 as a Vector4.
        "Vector4", "Color4" -> {
          // A Color4 is parsed with getVector4 and stored as a Vector4, matching its VECTOR4 entry
          // in GLXF_ATTRIBUTE_TYPE_MAP.
          val v4JSONArray = jsonAttribute.getJSONArray("value")
          component.setComponentDataValue(attributeID, getVector4(v4JSONArray))
        }

        "Vector3" -> {
          val v3JSONArray = jsonAttribute.getJSONArray("value")
          component.setComponentDataValue(attributeID, getVector3(v3JSONArray))
        }

        "Vector2" -> {
          val v2JSONArray = jsonAttribute.getJSONArray("value")
          component.setComponentDataValue(attributeID, getVector2(v2JSONArray))
        }

        "Pose" -> {
          val poseJSONObject = jsonAttribute.getJSONObject("value")
          component.setComponentDataValue(attributeID, getPose(poseJSONObject))
        }

        "URI" -> {
          val relativeURI = jsonAttribute.getString("value")
          // With a parent pak name, the relative URI is qualified through PakManager.qualify.
          // Without one, it is used as written.
          val resolvedURI =
              parentPakName?.let { pakName -> PakManager.qualify(pakName, relativeURI) }
                  ?: relativeURI
          component.setComponentDataValue(attributeID, getURI(resolvedURI))
        }
        "Entity" -> {
          // The value is a reference string, not an entity. The component, its keyString and that
          // string are recorded so GLXFEntityManager can set the attribute later.
          GLXFEntityManager.entityAttributeReferenceList.add(
              GLXFEntityManager.EntityAttributeReference(
                  component, attributeID, jsonAttribute.getString("value")))
        }

        "Time" -> {
          // Unlike Animated's startTime, a plain Time value is stored exactly as given, with no
          // current time added.
          val attributeValue: Long = jsonAttribute.getLong("value")
          component.setComponentDataValue(attributeID, attributeValue)
        }

        "UUID" -> {
          val attributeValue = jsonAttribute.getString("value")
          component.setComponentDataValue(attributeID, getUUID(attributeValue))
        }

        "ExperimentalMap" -> {
          // "keyType" and "valueType" are required strings alongside the array. A missing one
          // makes getString throw JSONException, which the catch below rewraps.
          val mapJSONArray: JSONArray = jsonAttribute.getJSONArray("value")
          val keyType: String = getMapKeyType(jsonAttribute).type
          val valueType: String = getMapValueType(jsonAttribute).type
          component.setComponentDataValue(attributeID, getMap(mapJSONArray, keyType, valueType))
        }

        "String", "PathByFilePicker" -> {
          val attributeValue = jsonAttribute.getString("value")
          component.setComponentDataValue(attributeID, attributeValue)
        }

        "Int?" -> throw IllegalArgumentException("Unsupported attribute type: Int?")

        else -> {
          // Enum attributes arrive with the enum class name as their type. The stored value is the
          // ordinal int, written only after verifyEnumValue confirms that alias and ordinal name
          // the same constant.
          if (isEnum(attributeID, component)) {
            verifyEnumValue(attributeType.type, attributeID, jsonAttribute, component)
            component.setComponentDataValue(attributeID, jsonAttribute.getInt("value"))
          } else {
            throw IllegalArgumentException(
                "Error parsing JSON attribute \"${attributeName}\". Unsupported attribute type: ${attributeType.type} for component ${component::class.qualifiedName}. JSON object: $jsonAttribute")
          }
        }
      }
    } catch (e: JSONException) {
      throw IllegalArgumentException(
          "Error parsing JSON attribute \"${attributeName}\" for component ${component::class.qualifiedName}. The type and " +
              "value of the JSON object: $jsonAttribute don't match", e)
    }
  }

  // Check if an attribute is an enum
  private fun isEnum(attributeID: String, component: ComponentBase): Boolean {
    // A non-null enum class from the component marks the attribute as enum-valued.
    return component.getEnumClass(attributeID) != null
  }

  // Verify the enum value based on name and ordinal
  private fun verifyEnumValue(
      type: String,
      attributeID: String,
      jsonAttribute: JSONObject,
      component: ComponentBase,
  ) {
    // "value" carries the ordinal and "alias" the constant name; both must match one constant.
    val enumValueOrdinal: Int = jsonAttribute.getInt("value")
    val enumValueName: String = jsonAttribute.getString("alias")
    val enumClass =
        component.getEnumClass(attributeID)
            ?: throw RuntimeException(
                "Could not find enum class $type using keyString ID $attributeID")
    val enumClassName = enumClass.simpleName
    val enumClassQualifiedName = enumClass.name
    // Either the simple or the fully qualified class name is accepted, e.g. "Mode" or "a.b.Mode".
    if (enumClassName != type && enumClassQualifiedName != type) {
      throw RuntimeException(
          "Enum class name $enumClassName does not match type $type. Skipping this attribute. Please update and export in Spatial Editor")
    }
    val enumValues = enumClass.enumConstants
    // The loop stops at the first constant that matches by name or by ordinal: a full match
    // returns and a partial match throws. With constants A(0) and B(1), alias "B" with ordinal 0
    // throws at A, since A matches the ordinal only.
    for (enumValue in enumValues) {
      if (enumValue.name == enumValueName && enumValue.ordinal == enumValueOrdinal) {
        return
      } else if (enumValue.name == enumValueName) {
        throw RuntimeException(
            "Enum alias ${enumValue.name} was provided with ordinal $enumValueOrdinal but it is actually ${enumValue.ordinal}. Skipping this attribute. Please update and export in Spatial Editor")
      } else if (enumValue.ordinal == enumValueOrdinal) {
        throw RuntimeException(
            "Enum alias ${enumValue.name} was provided with ordinal $enumValueOrdinal, but ${enumValue.name} has ordinal $enumValueOrdinal. Skipping this attribute. Please update and export in Spatial Editor")
      }
    }
    // This is reached only when no constant matches either the name or the ordinal.
    throw RuntimeException(
        "Could not find enum value for $enumValueName with ordinal $enumValueOrdinal. Skipping this attribute. Please update and export in Spatial Editor")
  }

  private fun createComponentInstance(
      componentClass: String,
      componentManager: ComponentManager,
  ): Pair<ComponentBase?, Boolean> {
    return try {
      // checkComponent runs before createInstance. Any exception, including
      // ClassNotFoundException, is rethrown as a RuntimeException that keeps only the message, not
      // the cause.
      val kclass = Class.forName(componentClass).kotlin
      componentManager.checkComponent(kclass)
      componentManager.createInstance(kclass)
    } catch (e: Exception) {
      throw RuntimeException(
          "Could not create spatial component $componentClass. Error message: ${e.message}")
    }
  }

  // Helper functions to parse various attribute types from JSON.

  private fun getVector2(jsonArray: JSONArray): Vector2 {
    // These helpers turn a null result from SpatialJSONUtils into IllegalStateException, which is
    // not a JSONException and so passes through the caller's catch unchanged.
    return SpatialJSONUtils.JSONArrayToVector2OrNull(jsonArray)
        ?: throw IllegalStateException("Could not parse Vector2 due to incorrect format")
  }

  private fun getVector3(jsonArray: JSONArray): Vector3 {
    return SpatialJSONUtils.JSONArrayToVector3OrNull(jsonArray)
        ?: throw IllegalStateException("Could not parse Vector3 due to incorrect format")
  }

  private fun getVector4(jsonArray: JSONArray): Vector4 {
    return SpatialJSONUtils.JSONArrayToVector4OrNull(jsonArray)
        ?: throw IllegalStateException("Could not parse Vector4 due to incorrect format")
  }

  private fun getColor4(jsonArray: JSONArray): Color4 {
    return SpatialJSONUtils.JSONArrayToColor4OrNull(jsonArray)
        ?: throw IllegalStateException("Could not parse Color4 due to incorrect format")
  }

  private fun getPose(jsonObject: JSONObject): Pose {
    return SpatialJSONUtils.JSONObjectToPoseOrNull(jsonObject)
        ?: throw IllegalStateException("Could not parse Pose due to incorrect format")
  }

  private fun getUUID(jsonObject: String): UUID {
    return SpatialJSONUtils.JSONObjectToUUIDOrNull(jsonObject)
        ?: throw IllegalStateException("Could not parse UUID due to incorrect format")
  }

  private fun getURI(uri: String): Uri {
    return SpatialJSONUtils.JSONObjectToURIOrNull(uri)
        ?: throw IllegalStateException("Could not parse URI due to incorrect format")
  }

  /**
   * Keys and values in the returned HashMap are typed by SpatialJSONUtils according to the keyType
   * and valueType strings.
   */
  private fun getMap(jsonObject: JSONArray, keyType: String, valueType: String): HashMap<Any, Any> {
    return SpatialJSONUtils.JSONObjectToMapOrNull(jsonObject, keyType, valueType)
        ?: throw IllegalStateException("Could not parse Map due to incorrect format")
  }

  private fun getMapKeyType(jsonAttribute: JSONObject): GLXFAttributeTypeReference {
    val type = jsonAttribute.getString("keyType")
    return GLXFAttributeTypeReference(type)
  }

  private fun getMapValueType(jsonAttribute: JSONObject): GLXFAttributeTypeReference {
    val type = jsonAttribute.getString("valueType")
    return GLXFAttributeTypeReference(type)
  }

  private fun getAttributeID(jsonAttribute: JSONObject, component: ComponentBase): Int {
    val attributeName = jsonAttribute.getString("keyString")
    // A keyString the component does not know yields 0 rather than an exception.
    return component.getComponentDataKey(attributeName) ?: 0
  }

  private fun getAttributeType(jsonAttribute: JSONObject): GLXFAttributeTypeReference {
    // A missing "type" becomes an empty string, which parseAndSetComponentAttribute rejects.
    val type = jsonAttribute.optString("type")
    return GLXFAttributeTypeReference(type)
  }

  // Used to map GLXF attribute types to internal AttributePrimitive types for type checking.

  private val GLXF_ATTRIBUTE_TYPE_MAP: Map<String, AttributePrimitive> =
      mapOf(
          "Int" to AttributePrimitive.INT,
          "Float" to AttributePrimitive.FLOAT,
          "Long" to AttributePrimitive.LONG,
          "String" to AttributePrimitive.STRING,
          "Boolean" to AttributePrimitive.INT,
          "Vector2" to AttributePrimitive.VECTOR2,
          "Vector3" to AttributePrimitive.VECTOR3,
          "Vector4" to AttributePrimitive.VECTOR4,
          "Color4" to AttributePrimitive.VECTOR4,
          "Pose" to AttributePrimitive.POSE,
          //  Enum handled separately in the code.
          "UUID" to AttributePrimitive.UUID,
          "ExperimentalMap" to AttributePrimitive.MAP,
          "Entity" to AttributePrimitive.ENTITY,
          "URI" to AttributePrimitive.URI,
          "Time" to AttributePrimitive.TIME,
          // Editor component attributes that are not considered separate types, but we still want
          // to handle them.
          "PathByFilePicker" to AttributePrimitive.STRING,
      )

  // <drawable/my_image> -> R.drawable.my_image
  private fun resourceIDStringToInt(resourceID: String, context: Context): Int {
    // The leading '@' is optional. "@drawable/icon" splits into type "drawable" and name "icon",
    // which are looked up in the app's own package; zero or more than one slash fails the size
    // check.
    val resourceIDString = if (resourceID.startsWith('@')) resourceID.substring(1) else resourceID
    val resourceIDParts = resourceIDString.split("/")
    if (resourceIDParts.size != 2) {
      throw IllegalArgumentException("Resource ID $resourceID is not in the correct format")
    }
    val (resourceType, resourceName) = resourceIDParts
    val resources = context.resources
    val resourceIdInt = resources.getIdentifier(resourceName, resourceType, context.packageName)

    // getIdentifier returns 0 when no resource has that type and name.
    if (resourceIdInt == 0) {
      throw IllegalArgumentException("Resource ID $resourceID is not found")
    }
    return resourceIdInt
  }

  /**
   * Handles the special case for Animated start time attribute by adding the current system time to
   * the value from JSON.
   *
   * @param component The component being processed
   * @param jsonAttribute The JSON attribute object containing the time value
   * @param attributeID The ID of the attribute
   * @param attributeName The name of the attribute
   * @param attributeType The type of the attribute
   * @return true if the special case was handled, false otherwise
   */
  private fun handleSpecialTimeCase(
      component: ComponentBase,
      jsonAttribute: JSONObject,
      attributeID: String,
      attributeName: String,
      attributeType: GLXFAttributeTypeReference,
  ): Boolean {
    // The JSON value is an offset from load time. A value of 500 read when the clock shows
    // 1,000,000 ms stores 1,000,500.
    if (component::class.qualifiedName == "com.meta.spatial.toolkit.Animated" &&
        attributeName == "startTime") {
      // A missing or non-numeric value throws JSONException, which the caller rewraps as
      // IllegalArgumentException.
      val attributeValue = jsonAttribute.getLong("value")
      val currentTimeUTCMilliseconds = System.currentTimeMillis()
      component.setComponentDataValue(attributeID, attributeValue + currentTimeUTCMilliseconds)
      return true
    }
    return false
  }
}
