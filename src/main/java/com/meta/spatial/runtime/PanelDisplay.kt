package com.meta.spatial.runtime

import android.content.Context
import android.content.Intent
import android.view.View

/**
 * A PanelDisplay can be used with any PanelSurface (canvas, video, external, etc) to support
 * custom 2D/UI rendering or video playback.
 */
open class PanelDisplay(
    ctx: Context,
    panelSurface: PanelSurface,
    surfaceDPI: Int,
    getView: ((Context) -> View)? = null,
    intent: Intent? = null,
    themeResourceId: Int = 0,
    onAutoReleased: (() -> Unit)? = null,
) :
    PanelDisplayBase(
        ctx,
        panelSurface,
        surfaceDPI,
        getView,
        intent,
        themeResourceId,
        onAutoReleased,
    )
