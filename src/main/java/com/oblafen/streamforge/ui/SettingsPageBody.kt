/*
 * Renders a scrollable list of settings sections: a header item, then one clickable row for each
 * SettingsSection entry that passes the owner filter. The highlighted row is whichever section
 * sectionState holds. Each row's click handler is built from that same state, so the selection is
 * shared with any other code holding it. When expanded is false, rows drop their text labels and
 * horizontal padding and centre their icons.
 */
package com.oblafen.streamforge.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun SettingsPageBody(
    expanded: Boolean,
    isServiceMonitorOwner: Boolean,
    sectionState: MutableState<SettingsSection>,
) {
    LazyColumn(
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // SettingsHeaderItem returns a value that is then invoked with this item's LazyItemScope
        // receiver to emit the header content.
        item { SettingsHeaderItem(expanded = expanded)(this) }
        // The developer section is only listed for the service monitor owner.
        val sections = SettingsSection.entries.filter { section ->
            section != SettingsSection.DEVELOPER || isServiceMonitorOwner
        }
        // Rows keep enum declaration order because filter preserves it. No keys are given, so
        // items are identified by their position.
        items(sections) { section ->
            val selected = sectionState.value == section
            // Clip comes before background, so the 18% accent tint is painted inside the 12dp
            // rounded corners rather than as a square.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (selected) Accent.copy(alpha = 0.18f) else Color.Transparent)
                    .clickable(onClick = SettingsSectionSelect(section, sectionState))
                    .padding(horizontal = if (expanded) 12.dp else 0.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp, if (expanded) Alignment.Start else Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val label = settingsSectionLabel(section)
                // The label doubles as the icon's contentDescription, so the collapsed, icon-only
                // row still has an accessible name.
                Icon(settingsSectionIcon(section), contentDescription = label, modifier = Modifier.size(22.dp), tint = if (selected) Accent else Color.White.copy(alpha = 0.82f))
                if (expanded) {
                    Text(label, color = if (selected) Accent else Color.White, fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
    }
}
