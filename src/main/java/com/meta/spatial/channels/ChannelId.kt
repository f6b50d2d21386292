package com.meta.spatial.channels

import android.os.Parcel
import android.os.Parcelable
import java.util.UUID

/**
 * Represents a unique identifier for a channel across process boundaries.
 * Contains the information needed to identify and connect to a channel.
 */
data class ChannelId(
    /** Unique identifier for the channel (UUID string) */
    val uuid: String,
    
    /** Type token identifying the message type this channel carries */
    val typeToken: String,
    
    /** Process ID where this channel was created */
    val processId: Int
) : Parcelable {

    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readInt()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(uuid)
        parcel.writeString(typeToken)
        parcel.writeInt(processId)
    }

    override fun describeContents(): Int = 0
    
    companion object CREATOR : Parcelable.Creator<ChannelId> {
        override fun createFromParcel(parcel: Parcel): ChannelId = ChannelId(parcel)

        override fun newArray(size: Int): Array<ChannelId?> = arrayOfNulls(size)

        /**
         * Creates a new ChannelId with a generated UUID and current process ID.
         */
        inline fun <reified T : ChannelMessage> create(): ChannelId {
            return ChannelId(
                uuid = UUID.randomUUID().toString(),
                typeToken = T::class.qualifiedName ?: T::class.java.name,
                processId = android.os.Process.myPid()
            )
        }
    }
}
