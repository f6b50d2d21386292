/*
 * Test receiver (SET_UP_PANEL_TESTING broadcast): clicks every panel once, by creating an entity
 * with PanelClickState PRESS_DOWN for PanelClickSystem, which presses and then releases.
 */
package com.meta.spatial.toolkit

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.meta.spatial.core.Entity

class ClickPanelsReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context?, intent: Intent?) {
    Entity.create(listOf(PanelClickState(ClickState.PRESS_DOWN)))
  }
}
