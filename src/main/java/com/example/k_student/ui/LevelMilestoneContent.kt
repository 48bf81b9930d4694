/*
 * Builds the level milestones dialog. The dialog composable works out the current level from the
 * lifetime completed count. It then emits one row per StudentLevel entry through
 * LevelMilestoneContent, passing whether the count meets that level's threshold and whether the
 * entry equals the current level. Each row is an object invoked as a composable. Its achieved flag
 * picks the coloured or grey badge, the title colour and the check or lock icon.
 */
package com.example.k_student.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.k_student.model.StudentLevel

// One row of the level milestones dialog: badge, title, threshold, VIP card name and achieved state.
private class LevelMilestoneContent(
    val isAchieved: Boolean,
    val level: StudentLevel,
    val isCurrent: Boolean
) {
    /**
     * The caller builds an instance and invokes it at once, which emits the row into the caller's
     * composition; the instance keeps no state between recompositions.
     */
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(42.dp)
                    .clip(CircleShape)
                    .background(
                        if (isAchieved) {
                            // Each entry of level.gradientColors goes through the Color
                            // constructor, so an achieved badge shows that level's own gradient.
                            Brush.linearGradient(level.gradientColors.map(::Color))
                        } else {
                            // Every unachieved level shares this fixed grey gradient, so locked
                            // badges differ only by their emoji.
                            Brush.linearGradient(listOf(Color(0xFFE2E8F0), Color(0xFFCBD5E1)))
                        }
                    ),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = level.badge,
                    fontSize = 20.sp
                )
            }
            // weight(1f) gives the text column all remaining width, which keeps the status icon
            // pinned at the row's end.
            Column(modifier = Modifier.weight(1f)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = level.title,
                        color = if (isAchieved) Color(level.primaryColorHex) else Color(0xFF64748B),
                        fontSize = 13.5.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                    // current is a single value and enum entries are distinct, so at most one row
                    // shows this tag.
                    if (isCurrent) {
                        Surface(
                            shape = RoundedCornerShape(6.dp),
                            color = Color(level.primaryColorHex)
                        ) {
                            Text(
                                text = "Hiện tại",
                                modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                                color = Color.White,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
                // A zero threshold gets fixed wording instead of a count; a threshold of 10 yields
                // "Mốc: Hoàn thành 10 deadline".
                Text(
                    text = if (level.threshold == 0) "Mốc bắt đầu (0 - 9 bài)" else "Mốc: Hoàn thành ${level.threshold} deadline",
                    color = Color(0xFF64748B),
                    fontSize = 11.5.sp
                )
                // Unlike the title, this line keeps the level colour even when the level is not
                // achieved.
                Text(
                    text = "Thẻ VIP: ${level.metalEditionName}",
                    color = Color(level.primaryColorHex),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.ExtraBold
                )
            }
            // Only the achieved flag picks the icon; being the current level does not affect it.
            Text(
                text = if (isAchieved) "✅" else "🔒",
                fontSize = 16.sp
            )
        }
    }
}

/**
 * Lists every level with its milestone; reached ones are those whose threshold the count meets.
 */
@Composable
fun LevelMilestonesDialog(lifetimeCompletedCount: Int, onDismiss: () -> Unit) {
    // This is computed once per composition, and each entry is compared to it by equality to mark
    // the current row.
    val current = StudentLevel.fromCount(lifetimeCompletedCount)
    // Both an outside dismissal and the close button call onDismiss; the dialog holds no
    // visibility state, so the caller must stop composing it.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Đóng") } },
        title = { Text("🏆 Các Mốc Cấp Độ") },
        text = {
            LazyColumn {
                // With a count of 12, levels with thresholds 0 and 10 show as achieved, while a
                // level with threshold 20 stays locked.
                items(StudentLevel.entries) { level ->
                    LevelMilestoneContent(lifetimeCompletedCount >= level.threshold, level, level == current)()
                }
            }
        }
    )
}
