/*
 * Starts and stops sound playback for entities that carry both an Audio and a Transform component.
 * On each run, execute visits entities whose Audio changed and reads both components. It plays the
 * sound on a per-entity channel when the URI is new or differs from the one last started, and
 * records that URI in audioInfo_. delete and destroy use the same map to stop the channels of
 * removed entities, or of all entities at shutdown.
 */
package com.meta.spatial.toolkit

import android.net.Uri
import android.util.Log
import com.meta.spatial.core.ComponentCompanion
import com.meta.spatial.core.Entity
import com.meta.spatial.core.EntityContext
import com.meta.spatial.core.GetComponentException
import com.meta.spatial.core.Query
import com.meta.spatial.core.SystemBase
import com.meta.spatial.runtime.SceneAudioAsset

class AudioSystem() : SystemBase() {

  /**
   * Keys are entity ids as strings and values are the URI last started for that entity. An entry
   * means a sound was started on that entity's channel.
   */
  private val audioInfo_ = HashMap<String, Uri>()

  /**
   * Builds the channel name, so id 42 gives audio_ent_42 and each entity maps to exactly one
   * channel.
   */
  private fun channelForId(id: String): String {
    return "audio_ent_$id"
  }

  private fun channelForEntity(entity: Entity): String {
    return channelForId(entity.id.toString())
  }

  private fun makeRelativeToBase(baseHref: Uri, value: Uri): Uri {
    if (value.scheme != null) {
      return value
    }

    return Uri.withAppendedPath(baseHref, value.toString()).normalizeScheme()
  }

  override fun execute() {
    // Only entities whose Audio changed are visited, so adding a Transform later without touching
    // Audio does not start playback.
    val query = Query.where { changed(Audio.id) }.eval()
    for (entity in query) {
      val componentManager = requireNotNull(EntityContext.getComponentManager())
      val transformTypeId = componentManager.typeID(Transform::class)
      val pool = entity.dataModel.getOrCreatePool(Transform::class)
      val data = pool.borrow(entity.id)
      // A null result means the entity has no Transform, and the entity is skipped without
      // recording anything in audioInfo_.
      val transform = entity.tryReadIntoComponent(data, transformTypeId)
      if (transform != null) {
        // Any failure to read Audio is rethrown as a RuntimeException. The second catch never
        // handles the exception thrown by the first, because sibling catch clauses only cover the
        // try block.
        val audioData =
            try {
              val comp = entity.dataModel.getOrCreatePool(Audio::class)
              entity.readIntoComponent(comp.borrow(entity.id))
            } catch (e: GetComponentException) {
              val baseMessage = "Failed to get component ${Audio::class.java.name} for entity $entity"
              val fullMessage =
                  if (e.attributeId != null) {
                    val attrId = e.attributeId
                    // Look up the attribute name through the component's companion metadata
                    val attrName: String? =
                        try {
                          // Reflection reads the Companion field to turn the failing attribute id
                          // into its name. Any reflection error falls back to printing the numeric
                          // id.
                          val companionClass =
                              Audio::class.java.getDeclaredField("Companion")
                          val companionInstance = companionClass.get(null) as? ComponentCompanion
                          companionInstance?.attributeMetaData()?.get(attrId)?.second
                        } catch (reflectionError: Exception) {
                          null
                        }
                    val attributeIdentifier =
                        if (attrName != null) "Attribute: \"$attrName\"" else "Attribute ID: ${e.attributeId}"
                    val detailedError =
                        "Error retrieving attribute: [$attributeIdentifier] from component: [${Audio::class.java.name}]"
                    "$baseMessage. $detailedError: ${e.message ?: "Unknown error"}"
                  } else {
                    "$baseMessage: ${e.message ?: "Unknown error"}"
                  }
              throw RuntimeException(
                  fullMessage,
                  e,
              )
            } catch (e: Exception) {
              throw RuntimeException(
                  "Failed to get component ${Audio::class.java} for entity $entity",
                  e,
              )
            }
        val audioUri = audioData.audio
        val entString = entity.id.toString()

        Log.i("Audio", "Playing sound ${audioUri}")
        // Playback restarts only when the entity is seen for the first time or its URI differs, so
        // a change to volume or pitch alone leaves the current sound running.
        if (!audioInfo_.containsKey(entString) || audioInfo_[entString] != audioUri) {
          // The old sound is stopped before the new one starts, because both use the same channel
          // name.
          if (audioInfo_.containsKey(entString)) {
            getScene().stopSound(channelForEntity(entity))
          }

          audioInfo_[entString] = audioUri
          val actualUri = LocalizedAssetResolver.resolve(audioUri)
          val asset = SceneAudioAsset.loadLocalFile(actualUri.toString())

          getScene().playSound(asset, entity, audioData.volume, channelForEntity(entity))
        }
      }
    }
  }

  /**
   * Stops the channel only when the entity was tracked, since remove returns null for entities
   * that never had a sound started.
   */
  override fun delete(entity: Entity) {
    val entString = entity.id.toString()
    if (audioInfo_.remove(entString) != null) {
      getScene().stopSound(channelForEntity(entity))
    }
  }

  override fun destroy() {
    // Keys are the id strings stored by execute, so channelForId rebuilds the same names that
    // channelForEntity produced.
    for ((entString) in audioInfo_.entries) {
      getScene().stopSound(channelForId(entString))
    }

    // The map is emptied before the base destroy runs, so no entries outlive the system.
    audioInfo_.clear()
    super.destroy()
  }
}
