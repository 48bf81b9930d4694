/*
 * Draws one preset as a compact row with its icon followed by its name. The current preset is
 * shown bold in the on-primary-container color, and the others are medium weight in on-surface.
 */
package com.example.k_student.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun PresetRow(preset: PortalPreset, isCurrent: Boolean) {
    // Icon and name sit 4 dp apart inside 8 dp of horizontal padding, and they are centered
    // vertically so the 11 sp icon lines up with the 11.5 sp name.
    Row(
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = preset.icon, fontSize = 11.sp)
        val weight = if (isCurrent) FontWeight.Bold else FontWeight.Medium
        val color = if (isCurrent) 
            MaterialTheme.colorScheme.onPrimaryContainer 
        else 
            MaterialTheme.colorScheme.onSurface
        Text(text = preset.name, color = color, fontSize = 11.5.sp, fontWeight = weight)
    }
}
