/*
 * The one Preferences DataStore behind UiSettingsRepository, file "ui_settings" in the app's
 * datastore folder; the delegate keeps a single instance per process.
 */
package de.mireria.iptvplayer.data.repository

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

val Context.uiSettingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "ui_settings")
