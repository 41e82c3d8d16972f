/*
 * Labels the Pro settings button, using device-only wording when the user is not the owner.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ProSettingsButtonLabel(isOwner: Boolean) {
    Text(if (isOwner) "Turn on Pro" else "Enable Pro on this device")
}
