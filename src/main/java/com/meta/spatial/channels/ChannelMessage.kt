/*
 * A message that can travel through a cross-process channel: it is parcelled into the Binder
 * message that carries it.
 */
package com.meta.spatial.channels

import android.os.Parcelable

interface ChannelMessage : Parcelable
