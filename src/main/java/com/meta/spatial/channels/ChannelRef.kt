package com.meta.spatial.channels

import android.os.Parcel
import android.os.Parcelable
import android.os.RemoteException
import com.meta.spatial.channels.exceptions.BrokerConnectionException
import com.meta.spatial.channels.exceptions.ChannelResolutionException

/**
 * Reference to a channel that can be passed across process boundaries.
 * This is the primary type used for cross-process channel communication.
 */
data class ChannelRef<T : ChannelMessage>(
    /** The underlying channel identifier */
    val channelId: ChannelId
) : Parcelable {

    constructor(parcel: Parcel) : this(
        parcel.readParcelable<ChannelId>(ChannelId::class.java.classLoader)!!
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(channelId, flags)
    }

    override fun describeContents(): Int = 0
    
    /**
     * Resolves this reference to an actual Channel instance in the current process.
     */
    @Throws(RemoteException::class, BrokerConnectionException::class, ChannelResolutionException::class)
    suspend fun resolve(broker: ChannelBroker): Channel<T> {
        return broker.resolveChannel(this)
    }

    companion object CREATOR : Parcelable.Creator<ChannelRef<*>> {
        override fun createFromParcel(parcel: Parcel): ChannelRef<*> = ChannelRef<ChannelMessage>(parcel)

        override fun newArray(size: Int): Array<ChannelRef<*>?> = arrayOfNulls(size)
    }
}
