/*
 * Works out credit-weighted GPAs and shows them with editable inputs. weightedGpa mixes stored
 * subjects with a carried-over credit count and GPA. GpaScreen uses it twice: once with the
 * carried values for the cumulative figure, and once with the semester subjects alone, which also
 * feed the scholarship tier and the target check. Every input keeps its raw text in state and is
 * saved to StudentRepository only when it parses, so unfinished text such as 3. stays on screen
 * without being stored. SubjectSection serves both subject lists and hands each whole new list
 * back through onChange, which the caller stores and saves.
 */
package com.example.k_student.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.k_student.data.StudentRepository
import com.example.k_student.model.InitialGpaConfig
import com.example.k_student.model.ScholarshipTier
import com.example.k_student.model.SubjectScore
import java.util.Locale
import java.util.UUID

// GPA trung bình theo tín chỉ, cộng dồn phần tín chỉ và GPA mang từ trước; 0 khi chưa có tín chỉ nào
fun weightedGpa(subjects: List<SubjectScore>, carried: InitialGpaConfig = InitialGpaConfig()): Float {
    // With 30 carried credits at 3.0 plus subjects of 3 credits at 4.0 and 2 credits at 2.5,
    // credits is 35.
    val credits = carried.initialCredits + subjects.sumOf { it.credits }
    // Zero or negative total credits return 0 instead of dividing.
    if (credits <= 0) return 0f
    // Continuing the example: (90 + 12 + 5) / 35 = 107 / 35 ≈ 3.057. Each subject's product is
    // summed as a Double and turned back into a Float.
    return (carried.initialGpa * carried.initialCredits + subjects.sumOf { (it.gpa * it.credits).toDouble() }.toFloat()) / credits
}

/**
 * Locale.US keeps a dot as the decimal separator; 3.057 prints as 3.06.
 */
private fun Float.gpaText() = String.format(Locale.US, "%.2f", this)

/**
 * Tab Tính GPA: GPA tích lũy (kèm phần mang từ trước), GPA học kỳ, mục tiêu kỳ và mức học bổng.
 */
@Composable
fun GpaScreen(repository: StudentRepository, modifier: Modifier = Modifier) {
    // These read the repository only on first composition; after that the local state is what the
    // screen draws from.
    var subjects by remember { mutableStateOf(repository.getSubjects()) }
    var semesterSubjects by remember { mutableStateOf(repository.getSemesterSubjects()) }
    // Numbers are held as text so the fields can show partial or empty input.
    var initialCredits by remember { mutableStateOf(repository.getInitialCredits().toString()) }
    var initialGpa by remember { mutableStateOf(repository.getInitialGpa().toString()) }
    var target by remember { mutableStateOf(repository.getSemesterTargetGpa().toString()) }

    // Empty or unparsable text counts as 0, and 0 carried credits make the carried GPA contribute
    // nothing.
    val carried = InitialGpaConfig(initialCredits.toIntOrNull() ?: 0, initialGpa.toFloatOrNull() ?: 0f)
    // Uses the default InitialGpaConfig, so the semester GPA leaves the carried credits and GPA
    // out.
    val semesterGpa = weightedGpa(semesterSubjects)
    val semesterCredits = semesterSubjects.sumOf { it.credits }
    // The tier gets the semester GPA and credits plus two flags: any subject graded F, and any
    // subject below 2.0 on the 4-point scale.
    val tier = ScholarshipTier.evaluate(
        semesterGpa, semesterCredits,
        hasFailedSubject = semesterSubjects.any { it.letterGrade == "F" },
        hasLowSubject = semesterSubjects.any { it.gpa < 2.0f }
    )
    // Unparsable target text reads as 0, which a semester GPA of 0 or more always meets.
    val targetGpa = target.toFloatOrNull() ?: 0f

    LazyColumn(modifier = modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { Text("🎓 Tính GPA", modifier = Modifier.padding(top = 16.dp), fontSize = 20.sp, fontWeight = FontWeight.ExtraBold) }
        item {
            Card {
                Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("GPA tích lũy: ${weightedGpa(subjects, carried).gpaText()}", fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        OutlinedTextField(
                            initialCredits, {
                                // The field always shows what was typed, but only parseable text
                                // is saved, so the stored value stays at the last valid number.
                                initialCredits = it
                                it.toIntOrNull()?.let(repository::saveInitialCredits)
                            },
                            label = { Text("Tín chỉ đã tích lũy") }, singleLine = true, modifier = Modifier.weight(1f),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                        )
                        OutlinedTextField(
                            initialGpa, {
                                initialGpa = it
                                it.toFloatOrNull()?.let(repository::saveInitialGpa)
                            },
                            label = { Text("GPA đã tích lũy") }, singleLine = true, modifier = Modifier.weight(1f),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
                        )
                    }
                }
            }
        }
        item {
            // The lambda stores and saves the whole new list that SubjectSection returns after an
            // add or a delete.
            SubjectSection("Các môn tích lũy", "môn", subjects) {
                subjects = it
                repository.saveSubjects(it)
            }
        }
        item {
            Card {
                Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("Học kỳ này: GPA ${semesterGpa.gpaText()} • $semesterCredits tín chỉ", fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
                    OutlinedTextField(
                        target, {
                            target = it
                            it.toFloatOrNull()?.let(repository::saveSemesterTargetGpa)
                        },
                        label = { Text("Mục tiêu GPA kỳ") }, singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
                    )
                    // With a semester GPA of 3.2 and a target of 3.5, this reports 0.30 still
                    // missing; at 3.5 or above it reports the target reached.
                    Text(
                        if (semesterGpa >= targetGpa) "🎯 Đã đạt mục tiêu ${targetGpa.gpaText()}!"
                        else "Còn thiếu ${(targetGpa - semesterGpa).gpaText()} để đạt mục tiêu ${targetGpa.gpaText()}",
                        fontSize = 13.sp, fontWeight = FontWeight.SemiBold
                    )
                    // The tier's colour fills the box at 15 percent opacity, and its text uses the
                    // same colour at full strength.
                    Surface(shape = RoundedCornerShape(12.dp), color = Color(tier.colorHex).copy(alpha = 0.15f)) {
                        Column(modifier = Modifier.fillMaxWidth().padding(10.dp)) {
                            Text("${tier.badge} ${tier.title}", color = Color(tier.colorHex), fontWeight = FontWeight.ExtraBold)
                            Text(tier.description, fontSize = 12.sp)
                        }
                    }
                }
            }
        }
        item {
            SubjectSection("Các môn học kỳ này", "môn kỳ", semesterSubjects) {
                semesterSubjects = it
                repository.saveSemesterSubjects(it)
            }
        }
    }
}

/**
 * Lists subjects with delete buttons and adds new ones from three fields. Its remembered inputs
 * belong to each call site, so the two sections keep separate drafts.
 */
@Composable
private fun SubjectSection(heading: String, noun: String, subjects: List<SubjectScore>, onChange: (List<SubjectScore>) -> Unit) {
    var name by remember { mutableStateOf("") }
    // New subjects default to 3 credits.
    var credits by remember { mutableStateOf("3") }
    var gpa by remember { mutableStateOf("") }
    Card {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(heading, fontWeight = FontWeight.Bold)
            subjects.forEach { subject ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "${subject.name} • ${subject.credits} TC • ${subject.gpa.gpaText()} • ${subject.letterGrade}",
                        modifier = Modifier.weight(1f), fontSize = 13.sp
                    )
                    // Filters by id, so only that subject is removed even if another shares its
                    // name.
                    IconButton(onClick = { onChange(subjects.filter { it.id != subject.id }) }) {
                        Icon(Icons.Default.Delete, contentDescription = "Xóa ${subject.name}")
                    }
                }
            }
            OutlinedTextField(name, { name = it }, label = { Text("Tên $noun") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedTextField(
                    credits, { credits = it }, label = { Text("Tín chỉ $noun") }, singleLine = true, modifier = Modifier.weight(1f),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                )
                OutlinedTextField(
                    gpa, { gpa = it }, label = { Text("Điểm hệ 4 $noun") }, singleLine = true, modifier = Modifier.weight(1f),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
                )
            }
            // A score of 4.5 or empty score text is rejected, and credits text that does not parse
            // falls back to 3. After adding, the name and score clear but the credits value stays
            // for the next subject.
            Button(onClick = {
                // Tên trống hoặc điểm ngoài thang 0 - 4 thì không thêm
                val score = gpa.toFloatOrNull()
                if (name.isBlank() || score == null || score !in 0f..4f) return@Button
                onChange(subjects + SubjectScore(UUID.randomUUID().toString(), name.trim(), credits.toIntOrNull() ?: 3, score))
                name = ""
                gpa = ""
            }) { Text("Thêm $noun") }
        }
    }
}
