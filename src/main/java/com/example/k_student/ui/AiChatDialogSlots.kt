/*
 * Supplies the fixed pieces AiChatDialog draws: the header close icon, the typing row appended to
 * the message list, the quota notice, the input placeholder and the clear-input icon. Each
 * lambda's receiver matches the slot it fills, so typingRow takes LazyItemScope to be passed to
 * item(content = ...), while the others take none. typingRow calls typingIndicator inside its
 * bubble. None of them reads dialog state; AiChatDialog decides when the notice and the clear icon
 * appear.
 */
package com.example.k_student.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.k_student.R

/**
 * Each member is a composable lambda held as a val of an object, so it is built once and the same
 * instance is reused on every call instead of a new lambda per recomposition.
 */
internal object AiChatDialogSlots {
  /**
   * Given a content description because the header IconButton has no visible label; the 18 dp size
   * fits the round Surface it sits in.
   */
  internal val closeIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Default.Close, contentDescription = "Đóng", modifier = Modifier.size(18.dp), tint = Color.White) }

  /**
   * Spinner and label sit 8 dp apart and are centred vertically so the 14 dp spinner lines up with
   * the 12 sp text.
   */
  internal val typingIndicator: @Composable () -> Unit = { Row(modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) { CircularProgressIndicator(modifier = Modifier.size(14.dp), color = Color(0xFF8B5CF6), strokeWidth = 2.dp); Text(text = "K-Bot đang suy nghĩ... ✨", color = Color(0xFF64748B), fontSize = 12.sp, fontWeight = FontWeight.Medium) } }

  /**
   * The typing row for a lazy list item: avatar, 8 dp gap, then a bordered bubble that draws the
   * spinner row above.
   */
  internal val typingRow: @Composable LazyItemScope.() -> Unit = { Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) { Image(painter = painterResource(id = R.drawable.ic_ai_logo), contentDescription = null, modifier = Modifier.size(30.dp).clip(CircleShape)); Spacer(modifier = Modifier.width(8.dp)); Surface(shape = RoundedCornerShape(16.dp), color = Color.White, border = BorderStroke(1.dp, Color(0xFFE2E8F0)), shadowElevation = 1.dp) { typingIndicator() } } }

  /**
   * The 10/10 count is fixed text and reads no quota value, so a different daily limit needs this
   * string edited as well.
   */
  internal val quotaUsedUpNotice: @Composable () -> Unit = { Text(text = "🔒 Bạn đã sử dụng hết 10/10 lượt hỏi AI cho hôm nay rồi nhé! Hãy làm việc chăm chỉ nha!", modifier = Modifier.padding(14.dp), color = Color(0xFF991B1B), fontSize = 12.sp, fontWeight = FontWeight.Bold) }

  /**
   * OutlinedTextField shows this only while the field is empty.
   */
  internal val inputPlaceholder: @Composable () -> Unit = { Text(text = "Nhắn gì đó... (vd: Mai 20h nộp bài)", color = Color(0xFF94A3B8), fontSize = 13.sp) }

  /**
   * AiChatDialog adds this only when the input is not empty, and its button clears the text.
   */
  internal val clearInputIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Default.Clear, contentDescription = "Xóa", modifier = Modifier.size(16.dp), tint = Color(0xFF94A3B8)) }
}
