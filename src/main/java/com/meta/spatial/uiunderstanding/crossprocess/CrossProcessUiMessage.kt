/*
 * Defines the messages sent across processes over a channel. Registration names a component and
 * may supply a ChannelRef on which CrossProcessUiCommand values can be returned. Unregistration
 * names a component. InteractionData carries node ids, bounds, interactable flags and window size
 * as flat arrays. Every type writes its fields to a Parcel by hand, and its Creator must read them
 * back in the same order.
 */
package com.meta.spatial.uiunderstanding.crossprocess

import android.os.Parcel
import android.os.Parcelable
import com.meta.spatial.channels.ChannelCarrier
import com.meta.spatial.channels.ChannelMessage
import com.meta.spatial.channels.ChannelRef

sealed class CrossProcessUiMessage : ChannelMessage {
  data class Registration(val componentName: String, override val responseChannel: ChannelRef<CrossProcessUiCommand>?) :
      CrossProcessUiMessage(), ChannelCarrier<CrossProcessUiCommand> {
    override fun writeToParcel(dest: Parcel, flags: Int) {
      dest.writeString(componentName)
      // A null responseChannel is allowed, and writeParcelable records it as null. It then reads
      // back as null.
      dest.writeParcelable(responseChannel, flags)
    }

    override fun describeContents(): Int = 0

    class Creator : Parcelable.Creator<Registration> {
      override fun createFromParcel(parcel: Parcel): Registration {
        return Registration(
            componentName = parcel.readString()!!,
            responseChannel = parcel.readParcelable(Registration::class.java.classLoader),
        )
      }

      override fun newArray(size: Int): Array<Registration?> = arrayOfNulls(size)
    }

    companion object {
      @JvmField val CREATOR: Parcelable.Creator<Registration> = Creator()
    }
  }

  data class Unregistration(val componentName: String) : CrossProcessUiMessage() {
    override fun writeToParcel(dest: Parcel, flags: Int) {
      dest.writeString(componentName)
    }

    override fun describeContents(): Int = 0

    class Creator : Parcelable.Creator<Unregistration> {
      /**
       * The !! holds because componentName is non-null and was written with writeString. A parcel
       * holding a null string there would throw here.
       */
      override fun createFromParcel(parcel: Parcel): Unregistration = Unregistration(parcel.readString()!!)

      override fun newArray(size: Int): Array<Unregistration?> = arrayOfNulls(size)
    }

    companion object {
      @JvmField val CREATOR: Parcelable.Creator<Unregistration> = Creator()
    }
  }

  /**
   * The three arrays are not checked against each other here, so their lengths can differ.
   */
  data class InteractionData(
      val componentName: String,
      val nodeIds: LongArray,
      val boundsData: IntArray,
      val interactableFlags: BooleanArray,
      val windowWidth: Int,
      val windowHeight: Int,
  ) : CrossProcessUiMessage() {
    /**
     * The count comes from nodeIds alone.
     */
    val nodeCount: Int
      get() = nodeIds.size

    // Arrays are compared by content rather than by reference.
    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      if (other !is InteractionData) return false
      return componentName == other.componentName &&
          nodeIds.contentEquals(other.nodeIds) &&
          boundsData.contentEquals(other.boundsData) &&
          interactableFlags.contentEquals(other.interactableFlags) &&
          windowWidth == other.windowWidth &&
          windowHeight == other.windowHeight
    }

    /**
     * This matches equals by hashing array contents. Two instances with equal arrays but different
     * array objects give the same hash, so they work as map keys.
     */
    override fun hashCode(): Int {
      var result = componentName.hashCode()
      result = result * 31 + nodeIds.contentHashCode()
      result = result * 31 + boundsData.contentHashCode()
      result = result * 31 + interactableFlags.contentHashCode()
      result = result * 31 + windowWidth
      result = result * 31 + windowHeight
      return result
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
      dest.writeString(componentName)
      // Each array is written as its length followed by its elements. createLongArray,
      // createIntArray and createBooleanArray read it back into a fresh array.
      dest.writeLongArray(nodeIds)
      dest.writeIntArray(boundsData)
      dest.writeBooleanArray(interactableFlags)
      dest.writeInt(windowWidth)
      dest.writeInt(windowHeight)
    }

    override fun describeContents(): Int = 0

    class Creator : Parcelable.Creator<InteractionData> {
      override fun createFromParcel(parcel: Parcel): InteractionData {
        return InteractionData(
            componentName = parcel.readString()!!,
            nodeIds = parcel.createLongArray()!!,
            boundsData = parcel.createIntArray()!!,
            interactableFlags = parcel.createBooleanArray()!!,
            windowWidth = parcel.readInt(),
            windowHeight = parcel.readInt(),
        )
      }

      override fun newArray(size: Int): Array<InteractionData?> = arrayOfNulls(size)
    }

    companion object {
      @JvmField val CREATOR: Parcelable.Creator<InteractionData> = Creator()
    }
  }
}
