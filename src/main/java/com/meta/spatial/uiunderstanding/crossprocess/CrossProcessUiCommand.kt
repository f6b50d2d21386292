/*
 * Defines the commands carried over a cross-process channel, each hand-serialized into an Android
 * Parcel. SetEnabled carries one flag. HoverEffectUpdate carries a hover flag, a gaze point and
 * four bound edges. Each type's Creator must read fields in exactly the order its writeToParcel
 * writes them.
 */
package com.meta.spatial.uiunderstanding.crossprocess

import android.os.Parcel
import android.os.Parcelable
import com.meta.spatial.channels.ChannelMessage

sealed class CrossProcessUiCommand : ChannelMessage {
  data class SetEnabled(val enabled: Boolean) : CrossProcessUiCommand() {
    override fun writeToParcel(dest: Parcel, flags: Int) {
      // The Boolean travels as an int; the reader treats any nonzero value as true.
      dest.writeInt(if (enabled) 1 else 0)
    }

    override fun describeContents(): Int = 0

    class Creator : Parcelable.Creator<SetEnabled> {
      override fun createFromParcel(parcel: Parcel): SetEnabled = SetEnabled(parcel.readInt() != 0)

      override fun newArray(size: Int): Array<SetEnabled?> = arrayOfNulls(size)
    }

    companion object {
      @JvmField val CREATOR: Parcelable.Creator<SetEnabled> = Creator()
    }
  }

  data class HoverEffectUpdate(
      val hovering: Boolean,
      val gazeX: Float,
      val gazeY: Float,
      val boundsLeft: Int,
      val boundsTop: Int,
      val boundsRight: Int,
      val boundsBottom: Int,
  ) : CrossProcessUiCommand() {
    override fun writeToParcel(dest: Parcel, flags: Int) {
      // The layout is one int, two floats, then four ints. Adding or reordering a field means
      // changing both writeToParcel and createFromParcel together.
      dest.writeInt(if (hovering) 1 else 0)
      dest.writeFloat(gazeX)
      dest.writeFloat(gazeY)
      dest.writeInt(boundsLeft)
      dest.writeInt(boundsTop)
      dest.writeInt(boundsRight)
      dest.writeInt(boundsBottom)
    }

    override fun describeContents(): Int = 0

    class Creator : Parcelable.Creator<HoverEffectUpdate> {
      override fun createFromParcel(parcel: Parcel): HoverEffectUpdate {
        // Kotlin evaluates named arguments in source order, so these reads run top to bottom.
        // Reordering the lines would mismatch the parcel layout.
        return HoverEffectUpdate(
            hovering = parcel.readInt() != 0,
            gazeX = parcel.readFloat(),
            gazeY = parcel.readFloat(),
            boundsLeft = parcel.readInt(),
            boundsTop = parcel.readInt(),
            boundsRight = parcel.readInt(),
            boundsBottom = parcel.readInt(),
        )
      }

      override fun newArray(size: Int): Array<HoverEffectUpdate?> = arrayOfNulls(size)
    }

    companion object {
      @JvmField val CREATOR: Parcelable.Creator<HoverEffectUpdate> = Creator()
    }
  }
}
