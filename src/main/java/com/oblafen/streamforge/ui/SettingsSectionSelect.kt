/*
 * Click action that writes its fixed section into the shared section state when invoked.
 */
package com.oblafen.streamforge.ui

import androidx.compose.runtime.MutableState

internal class SettingsSectionSelect(
    private val value: SettingsSection,
    private val sectionDelegate: MutableState<SettingsSection>,
) : () -> Unit {
    override fun invoke() {
        sectionDelegate.value = value
    }
}
