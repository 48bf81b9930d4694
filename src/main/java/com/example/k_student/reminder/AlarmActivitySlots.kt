/*
 * Holds the fixed content drawn inside AlarmActivity's badge and three buttons, each as a stored
 * composable lambda that AlarmActivity passes straight in as a content parameter. The badge lambda
 * has no receiver because Surface content takes none, while the three button lambdas carry a
 * RowScope receiver to match the Button and TextButton content slots. Nothing here reads state or
 * arguments, so every label is fixed text. The snooze label's five minutes must be kept in step
 * with the 5 that AlarmActivity passes to AlarmReceiver.snooze.
 */
package com.example.k_student.reminder

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Snooze
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Each val is built once, when this object is first used, so every caller shares the same lambda
 * instance and none takes parameters.
 */
@Suppress("ktlint", "detekt")
internal object AlarmActivitySlots {
  /**
   * The horizontal and vertical padding give the rounded Surface around this text its pill shape.
   */
  val emergencyBadge: @Composable (() -> Unit) = {
    Text(text = "BÁO ĐỘNG CẤP CỨU DEADLINE",
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
        color = Color(0xFFFCA5A5), fontSize = 12.sp, fontWeight = FontWeight.ExtraBold,
        letterSpacing = 1.2.sp)
  }

  /**
   * RowScope receivers let these lambdas serve as content for Row-based slots; icons pass a null
   * description, so the Text beside each carries the meaning for screen readers.
   */
  val snoozeButton: @Composable (RowScope.() -> Unit) = {
    Icon(Icons.Default.Snooze,
        null, tint = Color.White)
    Spacer(modifier = Modifier.width(8.dp))
    Text(text = "Báo Lại Sau 5 Phút", color = Color.White, fontSize = 14.sp,
        fontWeight = FontWeight.Bold)
  }

  /**
   * Sized for a TextButton: a 16 dp icon and a 6 dp gap, where the two filled buttons use a
   * default-size icon and an 8 dp gap.
   */
  val dismissButton: @Composable (RowScope.() -> Unit) = {
    Icon(Icons.Default.Close,
        null, modifier = Modifier.size(16.dp), tint = Color(0xFF94A3B8))
    Spacer(modifier = Modifier.width(6.dp))
    Text(text = "Đã hiểu / Tắt chuông", color = Color(0xFFCBD5E1), fontSize = 13.sp,
        fontWeight = FontWeight.Medium)
  }

  /**
   * The "+1 EXP" is label text only; nothing here grants it.
   */
  val markDoneButton: @Composable (RowScope.() -> Unit) = {
    Icon(Icons.Default.CheckCircle,
        null, tint = Color.White)
    Spacer(modifier = Modifier.width(8.dp))
    Text(text = "TÔI ĐÃ NỘP BÀI (+1 EXP)", color = Color.White, fontSize = 15.sp,
        fontWeight = FontWeight.ExtraBold)
  }
}
