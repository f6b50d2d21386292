/*
 * Holds a weak reference to the current AppSystemActivity and offers typed access to it, plus
 * helpers that hand a block to the activity's runOnMainThread. The weak reference does not keep
 * the activity alive, so lookups may find null if it was never set or has been collected.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.runtime.VrActivity
import java.lang.ref.WeakReference

object SpatialActivityManager {
    var currentActivity: WeakReference<AppSystemActivity>? = null

    inline fun <reified T : AppSystemActivity> getVrActivity(): T? {
        return currentActivity?.get() as T?
    }

    fun getAppSystemActivity(): AppSystemActivity {
        // If no activity is held, this cast to a non-null type throws instead of returning null.
        return currentActivity?.get() as AppSystemActivity
    }

    inline fun <reified T : AppSystemActivity> executeOnVrActivity(crossinline runnable: T.() -> Unit) {
        // The activity must be non-null and also a VrActivity, or these casts throw.
        val activity = currentActivity?.get() as T
        (activity as VrActivity).runOnMainThread { activity.runnable() }
    }

    fun executeOnAppSystemActivity(runnable: AppSystemActivity.() -> Unit) {
        // requireNotNull throws IllegalArgumentException when no activity is held.
        val currentActivity = requireNotNull(currentActivity?.get())
        currentActivity.runOnMainThread { currentActivity.runnable() }
    }
}
