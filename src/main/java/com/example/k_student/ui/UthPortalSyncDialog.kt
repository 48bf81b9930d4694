/*
 * Shows a full-screen dialog with an embedded WebView in which the user signs in to a school
 * portal, then reads the timetable from the open page and returns it as a list of WeeklyTask. The
 * URL field, preset chips, back, forward and reload controls drive the WebView. The WebView's
 * client callbacks write the loaded URL, the loading flag and the history flags back into
 * remembered Compose state, which the controls read. Tapping the import button runs extractScript
 * in the page. The script answers through the object registered as PortalBridge, whose callbacks
 * either pass the tasks to onTasksImported and close the dialog, or show a status banner. The
 * WebView exists only after the AndroidView factory has stored it in webViewInstance, so every
 * control reaches it through a null-safe call.
 */
package com.example.k_student.ui

import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.k_student.model.WeeklyTask
import java.util.UUID

val POPULAR_PORTALS = listOf(
    PortalPreset("Văn Lang (VLU)", "🏛️", "https://online.vlu.edu.vn"),
    PortalPreset("UTH (GTVT TP.HCM)", "⚡", "https://portal.ut.edu.vn")
)

fun sanitizeUrl(raw: String): String {
    // Trimming comes first because a leading space would hide the scheme from startsWith, and the
    // loop would then leave the scheme in place.
    var u = raw.trim()
    // Khóa cứng chống gộp lặp giao thức 'https://https://', xóa trắng tất cả prefix và dựng lại chuẩn
    while (u.startsWith("https://") || u.startsWith("http://")) {
        if (u.startsWith("https://")) {
            u = u.removePrefix("https://")
        } else if (u.startsWith("http://")) {
            u = u.removePrefix("http://")
        }
    }
    return if (!u.isBlank()) "https://$u" else "https://online.vlu.edu.vn"
}

// Tải URL đã chuẩn hóa vào WebView và ô nhập địa chỉ
fun navigateTo(inputUrlState: MutableState<String>, webViewState: MutableState<WebView?>, rawUrl: String) {
    // The sanitized result is used for both the text field and the load, so the field shows
    // exactly the address that was requested.
    val target = sanitizeUrl(rawUrl)
    inputUrlState.value = target
    // When no WebView exists yet, the field is still updated but nothing loads. This variant works
    // on MutableState holders, while the dialog uses its own local navigateTo over delegated
    // state.
    webViewState.value?.loadUrl(target)
}

/**
 * Hosts the portal browser dialog. onTasksImported receives the scraped or sample tasks. onDismiss
 * is called right after any successful import, and also by the close button and back press, so
 * after an import the caller always sees the import first and the dismiss second. All state is
 * remembered for as long as the dialog stays in composition and is lost when it leaves.
 */
@Composable
fun UthPortalSyncDialog(
    onDismiss: () -> Unit,
    onTasksImported: (List<WeeklyTask>) -> Unit
) {
    // Captured by the remembered bridge callbacks and by the sample button to show Toasts. The
    // bridge lambdas keep the context from the first composition, because remember builds them
    // only once.
    val context = LocalContext.current
    // Used to drop focus from the URL field before navigating. Losing focus fires onFocusChanged,
    // which clears isUrlFocused, so the page callbacks may overwrite the field again.
    val focusManager = androidx.compose.ui.platform.LocalFocusManager.current
    // Null until the AndroidView factory creates the WebView and stores it here. Every control
    // reaches the browser with ?., so taps before that moment do nothing.
    var webViewInstance by remember { mutableStateOf<WebView?>(null) }
    // Starts true because the factory loads a page immediately. onPageStarted sets it true, and
    // onPageFinished or progress reaching 100 sets it false, whichever happens first.
    var isLoading by remember { mutableStateOf(true) }
    // Keeps the import button from running the script twice. It is set on tap and cleared only
    // inside the two bridge callbacks, so it stays true until the script reports back.
    var isImporting by remember { mutableStateOf(false) }
    // Last URL reported by the WebView's client callbacks; only the chip highlight reads it.
    // Unlike inputUrl, it is updated even while the user is typing.
    var currentUrl by remember { mutableStateOf("https://online.vlu.edu.vn") }
    // Text of the URL field, and also the address the factory loads first. Page callbacks write
    // into it only while the field is not focused.
    var inputUrl by remember { mutableStateOf("https://online.vlu.edu.vn") }
    // Mirrors the URL field's focus. While it is true, redirects and in-page navigations leave
    // inputUrl alone, so text being typed is not replaced by the page's address.
    var isUrlFocused by remember { mutableStateOf(false) }
    // Compose cannot observe the WebView's history, so these two flags are copied from canGoBack
    // and canGoForward after every page start, page finish, history update and full progress. They
    // enable and tint the arrow buttons.
    var canGoBack by remember { mutableStateOf(false) }
    var canGoForward by remember { mutableStateOf(false) }
    // Text of the amber banner; null hides it. The import button and onStatusMsg set it, and
    // nothing here sets it back to null, so once the banner is shown it is only ever replaced by
    // newer text.
    var statusNotification by remember { mutableStateOf<String?>(null) }

    // Remembered so the same instance, the one registered with the WebView in the factory,
    // survives recomposition. Each task the script sends has a dayOfWeek of T2 to T7 or CN. Its
    // timeSlot comes from a 16-period table: start period 4 with 3 periods becomes 'Tiết 4-6
    // (09:35 - 12:00)', and empty or date-like time text becomes 'Tiết 1-3 (07:00 - 09:25)'.
    // Titles shorter than two characters are dropped. A repeated day plus title, compared after
    // lowercasing and collapsing spaces, is sent only once.
    val portalBridge = remember {
        // The extraction script ends by calling window.PortalBridge.onScheduleData with a JSON
        // array of objects holding title, subject, timeSlot and dayOfWeek, or
        // window.PortalBridge.onInfo with a message. For captured tasks the order is: clear the
        // busy flag, hand the list to onTasksImported, show a Toast with the list size, then
        // dismiss. For a message, the busy flag is cleared and the message replaces the banner
        // text, so the import button works again.
        PortalJsBridge(
            onScheduleCaptured = { tasks ->
                isImporting = false
                onTasksImported(tasks)
                android.widget.Toast.makeText(
                    context,
                    "🎉 Đã đồng bộ thành công ${tasks.size} môn học vào TKB!",
                    android.widget.Toast.LENGTH_LONG
                ).show()
                onDismiss()
            },
            onStatusMsg = { msg ->
                isImporting = false
                statusNotification = msg
            }
        )
    }

    // Kịch bản JavaScript siêu thông minh: Bóc tách CẢ LỊCH TUẦN (Ma trận 2D) & THỜI KHÓA BIỂU HỌC KỲ (Bảng phẳng)
    // Hỗ trợ cả VLU (Văn Lang), UTH (GTVT), ASC UIS, PSC UIS, LMS và các cổng trường Đại học khác.
    val extractScript = """
        (function() {
            try {
                // Nếu ở UTH và chưa ở trang /calendar, tự chuyển sang /calendar
                if (window.location.hostname.includes('ut.edu.vn') && !document.querySelector('table') && !window.location.href.includes('/calendar')) {
                    window.PortalBridge.onInfo('Đang chuyển đến trang Lịch học UTH (/calendar)... Vui lòng chờ 2 giây!');
                    window.location.href = '/calendar';
                    return;
                }

                // Nếu ở Văn Lang và chưa ở trang Lịch học, tự tìm và mở Lịch học
                if (window.location.hostname.includes('vlu.edu.vn') && !document.querySelector('table')) {
                    var lichHocLink = Array.from(document.querySelectorAll('a')).find(function(a) {
                        var t = (a.innerText || '').toLowerCase();
                        return t.includes('lịch học') || t.includes('thời khóa biểu');
                    });
                    if (lichHocLink) {
                        window.PortalBridge.onInfo('Đang mở trang Lịch học Văn Lang... Vui lòng bấm "Nhập Lịch" lại sau 2 giây!');
                        lichHocLink.click();
                        return;
                    }
                }

                // Bảng tra cứu thời gian tiết học chuẩn (Văn Lang & các trường ĐH)
                var PERIOD_HOURS = {
                    1:  { start: "07:00", end: "07:45" },
                    2:  { start: "07:50", end: "08:35" },
                    3:  { start: "08:40", end: "09:25" },
                    4:  { start: "09:35", end: "10:20" },
                    5:  { start: "10:25", end: "11:10" },
                    6:  { start: "11:15", end: "12:00" },
                    7:  { start: "12:30", end: "13:15" },
                    8:  { start: "13:20", end: "14:05" },
                    9:  { start: "14:10", end: "14:55" },
                    10: { start: "15:05", end: "15:50" },
                    11: { start: "15:55", end: "16:40" },
                    12: { start: "16:45", end: "17:30" },
                    13: { start: "17:45", end: "18:30" },
                    14: { start: "18:35", end: "19:20" },
                    15: { start: "19:25", end: "20:10" },
                    16: { start: "20:15", end: "21:00" }
                };

                function formatPeriodSlot(st, count) {
                    var s = parseInt(st, 10);
                    var c = parseInt(count, 10);
                    if (isNaN(s) || s < 1) return null;
                    if (isNaN(c) || c < 1) c = 1;
                    var e = s + c - 1;

                    var startTime = PERIOD_HOURS[s] ? PERIOD_HOURS[s].start : '';
                    var endTime = PERIOD_HOURS[e] ? PERIOD_HOURS[e].end : (PERIOD_HOURS[s] ? PERIOD_HOURS[s].end : '');

                    var label = (s === e) ? ('Tiết ' + s) : ('Tiết ' + s + '-' + e);
                    if (startTime && endTime) {
                        return label + ' (' + startTime + ' - ' + endTime + ')';
                    }
                    return label;
                }

                function parseTimeSlotString(raw) {
                    if (!raw) return 'Tiết 1-3 (07:00 - 09:25)';
                    var s = (raw || '').normalize('NFC').trim();
                    // Nếu là dạng ngày tháng (ví dụ 05/09/2026 - 15/12/2026), đây là ngày học chứ KHÔNG PHẢI giờ học!
                    if (/^\d{1,2}\/\d{1,2}\/\d{2,4}/.test(s)) {
                        return 'Tiết 1-3 (07:00 - 09:25)';
                    }

                    var hmMatch = s.match(/(\d{1,2}:\d{2})\s*[-–]\s*(\d{1,2}:\d{2})/);
                    var tietMatch = s.match(/tiết[:\s]*(\d+)\s*(?:[-–>]|đến)\s*(\d+)/i) || s.match(/(\d+)\s*[-–]\s*(\d+)/);

                    if (tietMatch) {
                        var startP = parseInt(tietMatch[1], 10);
                        var endP = parseInt(tietMatch[2], 10);
                        if (startP >= 1 && endP >= startP && startP <= 16) {
                            var formatted = formatPeriodSlot(startP, endP - startP + 1);
                            if (hmMatch) {
                                return 'Tiết ' + startP + '-' + endP + ' (' + hmMatch[1] + ' - ' + hmMatch[2] + ')';
                            }
                            return formatted;
                        }
                    }

                    var singleTiet = s.match(/tiết[:\s]*(\d+)/i);
                    if (singleTiet) {
                        var p = parseInt(singleTiet[1], 10);
                        if (p >= 1 && p <= 16) {
                            return formatPeriodSlot(p, 1);
                        }
                    }

                    if (hmMatch) {
                        return hmMatch[1] + ' - ' + hmMatch[2];
                    }
                    return s.length > 2 ? s : 'Tiết 1-3 (07:00 - 09:25)';
                }

                function parseDayOfWeek(raw) {
                    if (!raw) return null;
                    // Chuẩn hóa Unicode NFD sang NFC để nhận diện chính xác "Thứ 2", "Thư${"\u0301"} 2", "Chu${"\u0309"} nhâ${"\u0323"}t"
                    var s = (raw.toString() || '').normalize('NFC').toLowerCase().trim();
                    if (s === '2' || s === 'hai' || /thứ\s*2|thứ\s*hai|\bt2\b|\bmon\b/i.test(s)) return 'T2';
                    if (s === '3' || s === 'ba' || /thứ\s*3|thứ\s*ba|\bt3\b|\btue\b/i.test(s)) return 'T3';
                    if (s === '4' || s === 'tư' || s === 'tu' || /thứ\s*4|thứ\s*tư|thứ\s*tu|\bt4\b|\bwed\b/i.test(s)) return 'T4';
                    if (s === '5' || s === 'năm' || s === 'nam' || /thứ\s*5|thứ\s*năm|thứ\s*nam|\bt5\b|\bthu\b/i.test(s)) return 'T5';
                    if (s === '6' || s === 'sáu' || s === 'sau' || /thứ\s*6|thứ\s*sáu|thứ\s*sau|\bt6\b|\bfri\b/i.test(s)) return 'T6';
                    if (s === '7' || s === 'bảy' || s === 'bay' || /thứ\s*7|thứ\s*bảy|thứ\s*bay|\bt7\b|\bsat\b/i.test(s)) return 'T7';
                    if (s === '8' || s === 'cn' || s === 'chủ nhật' || s === 'chu nhat' || /chủ\s*nhật|chu\s*nhat|\bcn\b|\bsun\b/i.test(s)) return 'CN';
                    return null;
                }

                // Tái cấu trúc ma trận 2D chuẩn xác, giải quyết triệt để rowspan & colspan
                function buildTableGrid(table) {
                    var rows = Array.from(table.querySelectorAll('tr'));
                    var grid = [];
                    for (var r = 0; r < rows.length; r++) {
                        grid[r] = grid[r] || [];
                        var cells = Array.from(rows[r].children).filter(function(el) {
                            var tag = el.tagName.toLowerCase();
                            return tag === 'td' || tag === 'th';
                        });
                        var colIdx = 0;
                        for (var c = 0; c < cells.length; c++) {
                            var cell = cells[c];
                            while (grid[r][colIdx] !== undefined) {
                                colIdx++;
                            }
                            var rowSpan = parseInt(cell.getAttribute('rowspan') || '1', 10);
                            var colSpan = parseInt(cell.getAttribute('colspan') || '1', 10);
                            if (isNaN(rowSpan) || rowSpan < 1) rowSpan = 1;
                            if (isNaN(colSpan) || colSpan < 1) colSpan = 1;

                            var cellData = {
                                text: ((cell.innerText || '').normalize('NFC')).trim(),
                                element: cell,
                                rowSpan: rowSpan,
                                colSpan: colSpan,
                                isHeader: cell.tagName.toLowerCase() === 'th',
                                cellId: r + '_' + colIdx
                            };

                            for (var rs = 0; rs < rowSpan; rs++) {
                                var targetR = r + rs;
                                grid[targetR] = grid[targetR] || [];
                                for (var cs = 0; cs < colSpan; cs++) {
                                    grid[targetR][colIdx + cs] = cellData;
                                }
                            }
                            colIdx += colSpan;
                        }
                    }
                    return grid;
                }

                // Thu thập toàn bộ document chính và các iframes (đặc thù cổng PSC/ASC/UIS)
                var allDocs = [document];
                var iframes = Array.from(document.querySelectorAll('iframe, frame'));
                for (var i = 0; i < iframes.length; i++) {
                    try {
                        var fDoc = iframes[i].contentDocument || (iframes[i].contentWindow && iframes[i].contentWindow.document);
                        if (fDoc) allDocs.push(fDoc);
                    } catch (e) {}
                }

                var tasks = [];
                var seenTasks = {};

                function addTask(title, subject, timeSlot, day) {
                    if (!title || title.length < 2 || !day) return;
                    var normTitle = (title || '').normalize('NFC').toLowerCase().replace(/\s+/g, ' ').trim();
                    var key = day + '_' + normTitle;
                    if (seenTasks[key]) return;
                    seenTasks[key] = true;
                    tasks.push({
                        title: title,
                        subject: subject || 'Giảng đường',
                        timeSlot: timeSlot,
                        dayOfWeek: day
                    });
                }

                // ==========================================
                // CHIẾN LƯỢC 1: BẢNG MA TRẬN THEO THỨ (TKB TUẦN - VLU, UTH, ASC, PSC, LMS)
                // ==========================================
                for (var d = 0; d < allDocs.length; d++) {
                    var doc = allDocs[d];
                    var tables = Array.from(doc.querySelectorAll('table'));

                    for (var t = 0; t < tables.length; t++) {
                        var table = tables[t];
                        var grid = buildTableGrid(table);
                        if (grid.length < 2) continue;

                        var dayCols = {};
                        var headerRowIdx = -1;

                        // Quét 4 hàng đầu tìm các cột Thứ (Thứ Hai, Thứ Ba... Chủ Nhật)
                        for (var r = 0; r < Math.min(grid.length, 4); r++) {
                            var row = grid[r];
                            for (var c = 0; c < row.length; c++) {
                                if (!row[c]) continue;
                                var day = parseDayOfWeek(row[c].text);
                                if (day) {
                                    dayCols[c] = day;
                                }
                            }
                            if (Object.keys(dayCols).length >= 3) {
                                headerRowIdx = r;
                                break;
                            }
                        }

                        if (Object.keys(dayCols).length >= 3) {
                            var processedCells = {};

                            for (var r = headerRowIdx + 1; r < grid.length; r++) {
                                var row = grid[r];
                                // Tìm thông tin Ca / Tiết ở các cột bên trái (nếu có)
                                var rowPeriodInfo = '';
                                for (var c = 0; c < row.length; c++) {
                                    if (!dayCols[c] && row[c]) {
                                        var txtHdr = row[c].text;
                                        if (/tiết|\d{1,2}:\d{2}|sáng|chiều|tối/i.test(txtHdr)) {
                                            rowPeriodInfo = txtHdr;
                                            break;
                                        }
                                    }
                                }

                                for (var c = 0; c < row.length; c++) {
                                    var day = dayCols[c];
                                    if (!day || !row[c]) continue;

                                    var cellObj = row[c];
                                    if (processedCells[cellObj.cellId]) continue;
                                    processedCells[cellObj.cellId] = true;

                                    var rawText = cellObj.text;
                                    if (!rawText || rawText.length < 4) continue;

                                    // Tìm các khối môn học bên trong ô (hỗ trợ nhiều môn học 1 ngày)
                                    var childBlocks = Array.from(cellObj.element.querySelectorAll('div, p, table')).filter(function(el) {
                                        var it = ((el.innerText || '').normalize('NFC')).trim();
                                        return it.length >= 8 && (/tiết|phòng|gv|lớp|môn|\d{1,2}:\d{2}/i.test(it) || el.querySelector('b, strong'));
                                    });

                                    var textChunks = [];
                                    if (childBlocks.length > 0) {
                                        var topLevel = [];
                                        for (var b1 = 0; b1 < childBlocks.length; b1++) {
                                            var isCont = false;
                                            for (var b2 = 0; b2 < childBlocks.length; b2++) {
                                                if (b1 !== b2 && childBlocks[b2].contains(childBlocks[b1])) {
                                                    isCont = true;
                                                    break;
                                                }
                                            }
                                            if (!isCont) topLevel.push(childBlocks[b1]);
                                        }
                                        for (var tl = 0; tl < topLevel.length; tl++) {
                                            var it = ((topLevel[tl].innerText || '').normalize('NFC')).trim();
                                            if (it.length >= 6) textChunks.push(it);
                                        }
                                    }

                                    if (textChunks.length === 0) {
                                        textChunks.push(rawText);
                                    }

                                    for (var k = 0; k < textChunks.length; k++) {
                                        var chunk = textChunks[k];
                                        var lines = chunk.split('\n').map(function(s){ return s.trim(); }).filter(function(s){
                                            return s.length > 0 && s.toLowerCase() !== 'lms' && s.toLowerCase() !== 'trực tuyến';
                                        });
                                        if (lines.length === 0) continue;

                                        var title = '';
                                        var room = '';
                                        var teacher = '';
                                        var tietStr = '';
                                        var timeStr = '';
                                        var code = '';

                                        for (var li = 0; li < lines.length; li++) {
                                            var line = lines[li];
                                            if (/^-?môn[:\s]*(.+)/i.test(line)) {
                                                title = line.replace(/^-?môn[:\s]*/i, '').trim();
                                            } else if (/tiết[:\s]*(\d+[\s\-,–>]*\d*)/i.test(line)) {
                                                tietStr = line;
                                            } else if (/\d{1,2}:\d{2}\s*[-–]\s*\d{1,2}:\d{2}/.test(line)) {
                                                var m = line.match(/\d{1,2}:\d{2}\s*[-–]\s*\d{1,2}:\d{2}/);
                                                if (m) timeStr = m[0];
                                            } else if (/phòng[:\s]*([^\n]+)/i.test(line)) {
                                                var pm = line.match(/phòng[:\s]*([^\n]+)/i);
                                                if (pm) room = pm[1].trim();
                                            } else if (/giảng\s*viên[:\s]*([^\n]+)|\bgv[:\s]*([^\n]+)/i.test(line)) {
                                                var gm = line.match(/(?:giảng\s*viên|\bgv)[:\s]*([^\n]+)/i);
                                                if (gm) teacher = (gm[1] || gm[2] || '').trim();
                                            } else if (/mã\s*lhp[:\s]*([^\n]+)/i.test(line)) {
                                                code = line.replace(/^-?mã\s*lhp[:\s]*/i, '').trim();
                                            } else if (!title && !/^(lịch|thời khóa biểu|buổi|ngày|ca|hôm nay)/i.test(line)) {
                                                title = line;
                                            }
                                        }

                                        if (!title && lines.length > 0) title = lines[0];
                                        title = title.replace(/^-?môn[:\s]*/i, '').replace(/^[\-•\*\s]+/, '').trim();

                                        var combinedTime = (tietStr ? (tietStr + ' ' + (timeStr || '')) : (timeStr || rowPeriodInfo)).trim();
                                        var timeSlot = parseTimeSlotString(combinedTime);
                                        var detailParts = [];
                                        if (room) {
                                            var cleanRoom = room.replace(/^(phòng|-phòng)[:\s]*/i, '').replace(/\s*\([^)]*tp\.hcm[^)]*\)/i, '').trim();
                                            detailParts.push('Phòng ' + cleanRoom);
                                        }
                                        if (teacher) detailParts.push('GV: ' + teacher.replace(/^(gv|giảng viên|-gv|-giảng viên)[:\s]*/i, ''));
                                        if (code && detailParts.length < 2) detailParts.push('Lớp: ' + code);
                                        var finalSub = detailParts.join(' • ') || (lines[1] ? lines[1] : 'Giảng đường');

                                        addTask(title, finalSub, timeSlot, day);
                                    }
                                }
                            }
                            if (tasks.length > 0) break;
                        }
                    }
                    if (tasks.length > 0) break;
                }

                // ==========================================
                // CHIẾN LƯỢC 2: BẢNG DANH SÁCH HÀNG (TKB HỌC KỲ - VLU, UTH, PSC UIS, EDUSOFT)
                // ==========================================
                if (tasks.length === 0) {
                    for (var d = 0; d < allDocs.length; d++) {
                        var doc = allDocs[d];
                        var tables = Array.from(doc.querySelectorAll('table'));

                        for (var t = 0; t < tables.length; t++) {
                            var table = tables[t];
                            var grid = buildTableGrid(table);
                            if (grid.length < 2) continue;

                            var hRow = -1;
                            var colTitle = -1, colDay = -1, colStartTiet = -1, colNumTiet = -1;
                            var colRoom = -1, colTeacher = -1, colTimeGen = -1;

                            for (var r = 0; r < Math.min(grid.length, 5); r++) {
                                var row = grid[r];
                                for (var c = 0; c < row.length; c++) {
                                    if (!row[c]) continue;
                                    var h = (row[c].text || '').normalize('NFC').toLowerCase().trim();
                                    if (/tên\s*(môn|học phần|hp)|môn\s*học/i.test(h)) {
                                        colTitle = c;
                                    } else if ((h === 'thứ' || /thứ\s*học|\bthứ\b/i.test(h)) && !/thứ\s*tự|stt/i.test(h)) {
                                        colDay = c;
                                    } else if (/tiết\s*b(ắt)?\s*đ(ầu)?|tiết\s*bđ|t\.bđ|t\s*bđ/i.test(h)) {
                                        colStartTiet = c;
                                    } else if (/số\s*tiết|s\.tiết|\bst\b/i.test(h)) {
                                        colNumTiet = c;
                                    } else if (/phòng|địa\s*điểm/i.test(h)) {
                                        colRoom = c;
                                    } else if (/giảng\s*viên|cbgd|\bgv\b/i.test(h)) {
                                        colTeacher = c;
                                    } else if (h === 'tiết' || h === 'ca' || /tiết\s*học|ca\s*học/i.test(h)) {
                                        colTimeGen = c;
                                    }
                                }
                                if (colTitle !== -1 && (colDay !== -1 || colStartTiet !== -1)) {
                                    hRow = r;
                                    break;
                                }
                            }

                            if (colTitle !== -1 && (colDay !== -1 || colStartTiet !== -1)) {
                                for (var r = hRow + 1; r < grid.length; r++) {
                                    var row = grid[r];
                                    var title = (colTitle !== -1 && row[colTitle] ? row[colTitle].text : '').trim();
                                    var rawDay = (colDay !== -1 && row[colDay] ? row[colDay].text : '').trim();
                                    var startTiet = (colStartTiet !== -1 && row[colStartTiet] ? row[colStartTiet].text : '').trim();
                                    var numTiet = (colNumTiet !== -1 && row[colNumTiet] ? row[colNumTiet].text : '').trim();
                                    var room = (colRoom !== -1 && row[colRoom] ? row[colRoom].text : '').trim();
                                    var teacher = (colTeacher !== -1 && row[colTeacher] ? row[colTeacher].text : '').trim();
                                    var timeGen = (colTimeGen !== -1 && row[colTimeGen] ? row[colTimeGen].text : '').trim();

                                    var dayNorm = parseDayOfWeek(rawDay);
                                    if (!dayNorm) continue;

                                    // Tính toán thời gian tiết học chuẩn xác cho Văn Lang & các trường
                                    var combinedTime = (startTiet ? ('Tiết ' + startTiet + '-' + (parseInt(startTiet, 10) + parseInt(numTiet || '1', 10) - 1)) : '') + ' ' + (timeGen || '');
                                    var timeSlot = '';
                                    if (combinedTime.trim()) {
                                        timeSlot = parseTimeSlotString(combinedTime.trim());
                                    } else if (startTiet) {
                                        timeSlot = formatPeriodSlot(startTiet, numTiet || '3');
                                    } else {
                                        timeSlot = 'Tiết 1-3 (07:00 - 09:25)';
                                    }

                                    var details = [];
                                    if (room) {
                                        var cleanRoom = room.replace(/^(phòng|-phòng)[:\s]*/i, '').replace(/\s*\([^)]*tp\.hcm[^)]*\)/i, '').trim();
                                        details.push('Phòng ' + cleanRoom);
                                    }
                                    if (teacher) details.push('GV: ' + teacher.replace(/^(gv|giảng viên|-gv|-giảng viên)[:\s]*/i, ''));
                                    var subject = details.join(' • ') || 'Giảng đường';

                                    addTask(title, subject, timeSlot, dayNorm);
                                }
                                if (tasks.length > 0) break;
                            }
                        }
                        if (tasks.length > 0) break;
                    }
                }

                // ==========================================
                // CHIẾN LƯỢC 3: DẠNG CARD / DIV / SPA HIỆN ĐẠI
                // ==========================================
                if (tasks.length === 0) {
                    for (var d = 0; d < allDocs.length; d++) {
                        var doc = allDocs[d];
                        var cards = doc.querySelectorAll('[class*="schedule"], [class*="tkb"], [class*="calendar"], [class*="event"], [class*="class-item"], [class*="timetable"]');
                        for (var i = 0; i < cards.length; i++) {
                            var txt = ((cards[i].innerText || '').normalize('NFC')).trim();
                            if (txt.length > 10) {
                                var lines = txt.split('\n').map(function(s){ return s.trim(); }).filter(function(s){ return s.length > 0; });
                                if (lines.length >= 2) {
                                    var day = null;
                                    for (var l = 0; l < lines.length; l++) {
                                        day = parseDayOfWeek(lines[l]);
                                        if (day) break;
                                    }
                                    if (day) {
                                        var timeSlot = parseTimeSlotString(lines[2] || lines[1]);
                                        addTask(lines[0], lines[1] || 'Lịch học', timeSlot, day);
                                    }
                                }
                            }
                        }
                        if (tasks.length > 0) break;
                    }
                }

                if (tasks.length > 0) {
                    window.PortalBridge.onScheduleData(JSON.stringify(tasks));
                } else {
                    window.PortalBridge.onInfo('Chưa tìm thấy bảng TKB trên màn hình này. Hãy mở mục "Lịch theo tuần" hoặc "Thời khóa biểu học kỳ" rồi bấm lại nhé!');
                }
            } catch (err) {
                window.PortalBridge.onInfo('Lỗi bóc tách: ' + err.message);
            }
        })();
    """.trimIndent()

    // Local variant used by the Go button and the keyboard Go action. It writes the delegated
    // inputUrl directly, so the field shows the sanitized address right after submission, before
    // the page reports its own URL.
    fun navigateTo(rawUrl: String) {
        val target = sanitizeUrl(rawUrl)
        inputUrl = target
        webViewInstance?.loadUrl(target)
    }

    // usePlatformDefaultWidth = false lets the Surface below span the whole screen instead of the
    // platform's dialog width. Back press goes to onDismiss, the same exit as the close button.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, dismissOnBackPress = true)
    ) {
        // The padding leaves a thin margin around the rounded card, and fillMaxSize gives the
        // WebView most of the screen.
        Surface(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 6.dp, vertical = 8.dp),
            shape = RoundedCornerShape(20.dp),
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))
        ) {
            // Stacks the header, the address bar, the preset chips, the action strip, the optional
            // progress bar and banner, and finally the WebView box. The box takes all remaining
            // height through weight(1f), so when the bar and banner appear they push the page down
            // instead of covering it.
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // --- 1. HEADER TRÌNH DUYỆT TÙY BIẾN ---
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Given weight(1f) so the close button at the end keeps its fixed 32 dp, and
                    // the title texts ellipsize instead of pushing it off screen.
                    Row(
                        modifier = Modifier.weight(1f).padding(end = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("🌐", fontSize = 22.sp)
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                "Đồng Bộ Portal Mọi Trường",
                                color = MaterialTheme.colorScheme.onSurface,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.ExtraBold,
                                maxLines = 1,
                                overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis
                            )
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(4.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Static label: the icon and text stay the same whatever page or
                                // scheme is loaded.
                                Icon(
                                    imageVector = Icons.Default.Lock,
                                    contentDescription = null,
                                    modifier = Modifier.size(11.dp),
                                    tint = Color(0xFF10B981)
                                )
                                Text(
                                    "Đăng nhập trực tiếp web trường • Bảo mật 100%",
                                    color = Color(0xFF10B981),
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    maxLines = 1,
                                    overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis
                                )
                            }
                        }
                    }
                    // Closing here imports nothing and only calls onDismiss.
                    IconButton(onClick = onDismiss, modifier = Modifier.size(32.dp)) {
                        Icon(Icons.Default.Close, contentDescription = "Đóng", tint = MaterialTheme.colorScheme.onSurface)
                    }
                }

                // --- 2. THANH NHẬP URL & ĐIỀU HƯỚNG TÙY CHỈNH ---
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Nút Back
                    IconButton(
                        onClick = { if (canGoBack) webViewInstance?.goBack() },
                        modifier = Modifier.size(34.dp),
                        enabled = canGoBack
                    ) {
                        // The tint is greyed by hand on top of enabled = canGoBack, and onClick
                        // repeats the same check before calling goBack.
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "Quay lại",
                            modifier = Modifier.size(18.dp),
                            tint = if (canGoBack) MaterialTheme.colorScheme.onSurface else Color.LightGray
                        )
                    }

                    // Nút Forward
                    IconButton(
                        onClick = { if (canGoForward) webViewInstance?.goForward() },
                        modifier = Modifier.size(34.dp),
                        enabled = canGoForward
                    ) {
                        // Same pattern as the back arrow, driven by canGoForward.
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowForward,
                            contentDescription = "Tiến lên",
                            modifier = Modifier.size(18.dp),
                            tint = if (canGoForward) MaterialTheme.colorScheme.onSurface else Color.LightGray
                        )
                    }

                    // Ô nhập URL
                    OutlinedTextField(
                        value = inputUrl,
                        onValueChange = { inputUrl = it },
                        modifier = Modifier
                            .weight(1f)
                            .height(50.dp)
                            .onFocusChanged {
                                // Copies focus into isUrlFocused; the page callbacks read it
                                // before they overwrite inputUrl.
                                isUrlFocused = it.isFocused
                            },
                        singleLine = true,
                        trailingIcon = if (inputUrl.isNotBlank()) {
                            {
                                // Shown only while the field has text. After clearing, the field
                                // stays empty until the user types, or until focus leaves and the
                                // next navigation event writes the page URL back. Submitting an
                                // empty field loads sanitizeUrl's fallback address.
                                IconButton(
                                    onClick = { inputUrl = "" },
                                    modifier = Modifier.size(24.dp)
                                ) {
                                    Icon(Icons.Default.Clear, contentDescription = "Xóa", modifier = Modifier.size(12.dp), tint = Color.Gray)
                                }
                            }
                        } else null,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Go),
                        keyboardActions = KeyboardActions(onGo = {
                            isUrlFocused = false
                            focusManager.clearFocus()
                            navigateTo(inputUrl)
                        }),
                        shape = RoundedCornerShape(10.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedBorderColor = MaterialTheme.colorScheme.primary,
                            unfocusedBorderColor = MaterialTheme.colorScheme.outlineVariant
                        )
                    )

                    // Nút Go
                    Button(
                        onClick = {
                            isUrlFocused = false
                            focusManager.clearFocus()
                            navigateTo(inputUrl)
                        },
                        modifier = Modifier.height(44.dp),
                        shape = RoundedCornerShape(10.dp),
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp)
                    ) {
                        // This button and the keyboard Go action both clear the focus flag and the
                        // focus before calling navigateTo. That lets the callbacks write back the
                        // URL the page finally lands on, after any redirect.
                        Text("Đi", fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    }

                    // Nút Refresh
                    IconButton(
                        onClick = { webViewInstance?.reload() },
                        modifier = Modifier.size(34.dp)
                    ) {
                        // Reloads the current page only; the busy flag and the banner are left as
                        // they are.
                        Icon(Icons.Default.Refresh, contentDescription = "Tải lại", modifier = Modifier.size(16.dp))
                    }
                }

                // --- 3. THANH CHIP CÁC TRƯỜNG HAY DÙNG (Quick Switch) ---
                LazyRow(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    items(POPULAR_PORTALS) { portal ->
                        val isCurrent = currentUrl.contains(portal.url.replace("https://", ""))
                        // Tapping loads the preset's url directly, without sanitizeUrl. clearFocus
                        // also fires the field's onFocusChanged, so isUrlFocused becomes false and
                        // the page callbacks keep the field in sync.
                        Surface(
                            modifier = Modifier.clickable {
                                focusManager.clearFocus()
                                // Set right away so the field shows the preset even if no WebView
                                // exists yet.
                                inputUrl = portal.url
                                webViewInstance?.loadUrl(portal.url)
                            },
                            shape = RoundedCornerShape(18.dp),
                            color = if (isCurrent) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.4f),
                            border = if (isCurrent) null else BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.2f))
                        ) {
                            Row(
                                modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(3.dp)
                            ) {
                                Text(portal.icon, fontSize = 10.sp)
                                // Text color follows the same isCurrent test as the chip
                                // background, so the label stays readable on either fill.
                                Text(
                                    portal.name,
                                    fontSize = 10.sp,
                                    fontWeight = FontWeight.Bold,
                                    color = if (isCurrent) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onPrimaryContainer
                                )
                            }
                        }
                    }
                }

                // --- 4. HƯỚNG DẪN NHANH & NÚT QUÉT THỜI KHÓA BIỂU ---
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                    shape = RoundedCornerShape(12.dp),
                    color = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.35f),
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.2f))
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 10.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        Column(modifier = Modifier.weight(1f).padding(end = 8.dp)) {
                            // One-line hint pointing at the import button; it ellipsizes on narrow
                            // screens.
                            Text(
                                "💡 Vào mục Thời Khóa Biểu rồi bấm nút xanh ➜",
                                color = MaterialTheme.colorScheme.onPrimaryContainer,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.SemiBold,
                                maxLines = 1,
                                overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis
                            )
                        }

                        // Holds the sample-data button and the import button. Both end the flow
                        // through onTasksImported, but only the import button needs the WebView.
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Nút Dữ liệu mẫu
                            OutlinedButton(
                                onClick = {
                                    // Lịch trình mẫu chuẩn hóa
                                    val sampleSchedule = listOf(
                                        WeeklyTask(UUID.randomUUID().toString(), "Lập trình Android & Kotlin", "CNTT · P.A204", "07:00 - 09:15", "T2"),
                                        WeeklyTask(UUID.randomUUID().toString(), "Cơ sở dữ liệu nâng cao", "CNTT · P.B102", "09:30 - 11:45", "T3"),
                                        WeeklyTask(UUID.randomUUID().toString(), "Toán rời rạc & Giải thuật", "Đại cương · P.C301", "13:00 - 15:15", "T4"),
                                        WeeklyTask(UUID.randomUUID().toString(), "Mạng máy tính & An ninh", "CNTT · P.Lab 3", "07:00 - 11:45", "T5"),
                                        WeeklyTask(UUID.randomUUID().toString(), "Tiếng Anh Chuyên Ngành IT", "Ngoại ngữ · P.A105", "13:30 - 15:45", "T6")
                                    )
                                    onTasksImported(sampleSchedule)
                                    android.widget.Toast.makeText(context, "🎉 Đã nạp 5 môn học mẫu vào TKB!", android.widget.Toast.LENGTH_SHORT).show()
                                    onDismiss()
                                },
                                modifier = Modifier.height(34.dp),
                                shape = RoundedCornerShape(8.dp),
                                contentPadding = PaddingValues(horizontal = 7.dp, vertical = 2.dp)
                            ) {
                                // The sample button builds five fixed WeeklyTask values. Each
                                // starts with a fresh random UUID string, followed by strings in
                                // the same shapes the script produces: a title, a detail line, a
                                // time range and a day code from T2 to T6. It then calls
                                // onTasksImported, shows a Toast and dismisses, like a successful
                                // scrape, without touching the WebView.
                                Text("Dữ liệu mẫu", fontSize = 11.sp, fontWeight = FontWeight.Bold)
                            }

                            // Nút Nhập Lịch
                            Button(
                                onClick = {
                                    if (!isImporting) {
                                        // This check repeats enabled = !isImporting. The flag is
                                        // set before the script starts. Every path through the
                                        // script, including its early returns and its catch block,
                                        // ends in a bridge call, and both bridge callbacks clear
                                        // the flag.
                                        isImporting = true
                                        // Shown at once. On some portal hosts, when the page has
                                        // no table, the script first goes to a schedule path or
                                        // clicks a link whose text names the timetable. It then
                                        // sends a notice asking the user to tap again instead of
                                        // data, and that notice replaces this text.
                                        statusNotification = "⏳ Đang bóc tách thời khóa biểu..."
                                        // The script reads the main document plus every frame
                                        // whose document it can access, and tries three readers,
                                        // each only when the earlier ones found nothing: a weekly
                                        // grid with at least three weekday columns in its first
                                        // four rows, then a list table whose first five rows hold
                                        // a subject-name heading plus a day or start-period
                                        // heading, then elements whose class contains words such
                                        // as schedule or calendar. The first table or document
                                        // that yields tasks ends the search. The callback is null,
                                        // so results arrive only through the bridge.
                                        webViewInstance?.evaluateJavascript(extractScript, null)
                                    }
                                },
                                modifier = Modifier.height(34.dp),
                                enabled = !isImporting,
                                shape = RoundedCornerShape(10.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary),
                                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp)
                            ) {
                                // While busy, the button shows a small spinner and a busy label in
                                // place of the download icon, and it is also disabled.
                                if (isImporting) {
                                    CircularProgressIndicator(modifier = Modifier.size(14.dp), color = MaterialTheme.colorScheme.onPrimary, strokeWidth = 2.dp)
                                    Spacer(modifier = Modifier.width(5.dp))
                                    Text("Đang Nhập...", fontSize = 12.sp, fontWeight = FontWeight.ExtraBold)
                                } else {
                                    Icon(Icons.Default.Download, contentDescription = null, modifier = Modifier.size(15.dp))
                                    Spacer(modifier = Modifier.width(4.dp))
                                    Text("Nhập Lịch", fontSize = 12.sp, fontWeight = FontWeight.ExtraBold)
                                }
                            }
                        }
                    }
                }

                // Loading Thanh Tiến Trình WebView
                if (isLoading) {
                    // Indeterminate bar shown while a page loads. It is added to and removed from
                    // the column, so the WebView shifts by its 3 dp.
                    LinearProgressIndicator(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(3.dp),
                        color = MaterialTheme.colorScheme.primary
                    )
                }

                // Thông báo trạng thái tùy chỉnh (Text List rỗng hoặc lỗi)
                AnimatedVisibility(visible = statusNotification != null) {
                    // Amber banner for status text from the import button and the bridge;
                    // AnimatedVisibility animates only its appearance and disappearance.
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 10.dp, vertical = 4.dp),
                        shape = RoundedCornerShape(8.dp),
                        color = Color(0xFFF59E0B).copy(alpha = 0.15f),
                        border = BorderStroke(1.dp, Color(0xFFF59E0B).copy(alpha = 0.4f))
                    ) {
                        // Text needs a non-null String, so the elvis operator covers the nullable
                        // state type.
                        Text(
                            text = statusNotification ?: "",
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
                            color = Color(0xFFD97706),
                            fontSize = 11.5.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }

                // --- 5. MÀN HÌNH TRÌNH DUYỆT CHÍNH (WEBVIEW) ---
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .clip(RoundedCornerShape(bottomStart = 16.dp, bottomEnd = 16.dp)),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The factory runs once for this AndroidView: it creates and configures the
                    // WebView, registers the bridge and loads the first page. onRelease destroys
                    // the WebView when it leaves composition, such as when the dialog closes.
                    AndroidView(
                        modifier = Modifier.fillMaxSize(),
                        factory = { ctx ->
                            WebView(ctx).apply {
                                // Publishing the instance to state recomposes the dialog, so the
                                // buttons that read webViewInstance can reach the browser.
                                // Debugging of web contents is then switched on only when the app
                                // is built debuggable.
                                webViewInstance = this

                                // Cấu hình WebView
                                WebView.setWebContentsDebuggingEnabled(ctx.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)
                                // JavaScript must be on for the portals and for the extraction
                                // script. The bridge is added below under the name PortalBridge,
                                // the global the script calls, and pages loaded after registration
                                // can see it; the loadUrl at the end of this block is such a load.
                                settings.javaScriptEnabled = true
                                // DOM storage and the database API are enabled so pages that keep
                                // state in localStorage or Web SQL work here as they do in a
                                // normal browser.
                                settings.domStorageEnabled = true
                                settings.databaseEnabled = true
                                // Overview mode with a wide viewport zooms wide desktop layouts
                                // out to fit the screen. Pinch zoom stays available while the
                                // on-screen zoom buttons are hidden.
                                settings.loadWithOverviewMode = true
                                settings.useWideViewPort = true
                                settings.builtInZoomControls = true
                                settings.displayZoomControls = false
                                settings.setSupportZoom(true)
                                // Pages loaded over HTTPS cannot pull HTTP resources, which
                                // matches sanitizeUrl always producing https addresses.
                                settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                                // Asks the WebView not to keep typed passwords or form entries.
                                settings.savePassword = false
                                settings.saveFormData = false
                                // Normal HTTP caching rules apply.
                                settings.cacheMode = WebSettings.LOAD_DEFAULT

                                // Nhận cookie đăng nhập
                                val cookieMgr = CookieManager.getInstance()
                                // CookieManager is a process-wide singleton. Accepting cookies,
                                // including third-party ones for this WebView, lets the portal's
                                // sign-in cookies be set and sent. The stored cookies are shared
                                // with any other WebView in the app.
                                cookieMgr.setAcceptCookie(true)
                                cookieMgr.setAcceptThirdPartyCookies(this, true)

                                // Đăng ký Bridge
                                addJavascriptInterface(portalBridge, "PortalBridge")

                                // Cập nhật trạng thái tải trang và điều hướng
                                webViewClient = object : WebViewClient() {
                                    // Fires when a new top-level load begins: it shows the
                                    // progress bar, records the URL, copies it into the field
                                    // unless the user is typing, and refreshes the arrow flags.
                                    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                                        super.onPageStarted(view, url, favicon)
                                        isLoading = true
                                        // A null URL leaves both recorded addresses unchanged, but
                                        // the history flags below are still refreshed.
                                        url?.let { loadedUrl ->
                                            currentUrl = loadedUrl
                                            if (!isUrlFocused) {
                                                inputUrl = loadedUrl
                                            }
                                        }
                                        // this@apply names the WebView being configured; the
                                        // client object has no history to query.
                                        canGoBack = this@apply.canGoBack()
                                        canGoForward = this@apply.canGoForward()
                                    }

                                    // Counterpart of onPageStarted for the end of a load: it hides
                                    // the bar and records the final URL after any redirects.
                                    override fun onPageFinished(view: WebView?, url: String?) {
                                        super.onPageFinished(view, url)
                                        isLoading = false
                                        url?.let { loadedUrl ->
                                            currentUrl = loadedUrl
                                            if (!isUrlFocused) {
                                                inputUrl = loadedUrl
                                            }
                                        }
                                        canGoBack = this@apply.canGoBack()
                                        canGoForward = this@apply.canGoForward()
                                    }

                                    // Also fires for history changes that start no page load, such
                                    // as in-page route changes in single-page portals. This keeps
                                    // the field, the chip highlight and the arrows current where
                                    // onPageStarted stays silent.
                                    override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
                                        super.doUpdateVisitedHistory(view, url, isReload)
                                        url?.let {
                                            currentUrl = it
                                            if (!isUrlFocused) {
                                                inputUrl = it
                                            }
                                        }
                                        canGoBack = this@apply.canGoBack()
                                        canGoForward = this@apply.canGoForward()
                                    }
                                }

                                // Only progress is watched; every other chrome event keeps the
                                // default behaviour. After this client is set, the factory loads
                                // inputUrl, which at first composition holds the start address.
                                webChromeClient = object : WebChromeClient() {
                                    override fun onProgressChanged(view: WebView?, newProgress: Int) {
                                        // A second way to hide the progress bar: whichever arrives
                                        // first, progress 100 or onPageFinished, clears isLoading,
                                        // and the arrow flags are refreshed again at that point.
                                        if (newProgress >= 100) {
                                            isLoading = false
                                            canGoBack = this@apply.canGoBack()
                                            canGoForward = this@apply.canGoForward()
                                        }
                                    }
                                }

                                // Tải trang mặc định
                                loadUrl(inputUrl)
                            }
                        },
                        onRelease = { it.destroy() }
                    )
                }
            }
        }
    }
}
