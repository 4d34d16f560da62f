package com.elvodex.tv.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.elvodex.tv.data.model.EpgEntryEntity
import com.elvodex.tv.data.model.LiveStreamEntity

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun ProgramInfoPanel(
    selectedChannel: LiveStreamEntity?,
    focusedProgram: EpgEntryEntity?,
    focusedProgramChannelId: String?,
    programs: List<EpgEntryEntity>,
    currentTime: Long,
    visibleTimeStart: Long,
    visibleTimeEnd: Long,
    modifier: Modifier = Modifier
) {
    // The focused program is shown only when it belongs to the selected channel, so a focus left
    // on another row never labels this channel. Otherwise the panel falls back to
    // programForVisibleWindow over the visible time range.
    val displayProgram = if (focusedProgram != null && focusedProgramChannelId == selectedChannel?.streamId) {
        focusedProgram
    } else {
        programForVisibleWindow(programs, visibleTimeStart, visibleTimeEnd, currentTime)
    }

    // Falls back to the channel name, then to a placeholder.
    val title = displayProgram?.title ?: selectedChannel?.name ?: "No program selected"
    val description = displayProgram?.description ?: "No description available"
    
    // Progress is the elapsed share of the program, clamped to 0..1. It reads 0 before the start
    // and 1 after the end. For example, start 1000, stop 4600 and current 2800 give 1800 / 3600 =
    // 0.5.
    val progress = if (displayProgram != null) {
        val totalDuration = displayProgram.stopTimestamp - displayProgram.startTimestamp
        val elapsed = currentTime - displayProgram.startTimestamp
        (elapsed.toFloat() / totalDuration.toFloat()).coerceIn(0f, 1f)
    } else 0f

    val timeText = if (displayProgram != null) {
        "${formatTime(displayProgram.startTimestamp)} - ${formatTime(displayProgram.stopTimestamp)}"
    } else {
        ""
    }

    val textMeasurer = rememberTextMeasurer()
    val density = LocalDensity.current
    val bodySmall = MaterialTheme.typography.bodySmall

    // Rendered width of the time range, used to size the progress bar beneath it
    val timeDp = remember(timeText) {
        // Empty text means there is no program, so measuring is skipped and the bar width becomes
        // 0dp.
        if (timeText.isEmpty()) 0.dp else with(density) {
            textMeasurer.measure(AnnotatedString(timeText), bodySmall).size.width.toDp()
        }
    }

    // The bar is 55% of the measured time-range width, at least 32dp and never wider than the
    // text. For example, 120dp of text gives a 66dp bar.
    val barWidth = if (timeDp <= 0.dp) 0.dp else (timeDp * 0.55f).coerceIn(32.dp, timeDp)

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = title,
            style = MaterialTheme.typography.titleMedium,
            color = Color.White,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
        
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            if (displayProgram != null) {
                Text(
                    text = timeText,
                    style = MaterialTheme.typography.bodySmall,
                    color = Color.Gray
                )
                LinearProgressIndicator(
                    progress = progress,
                    modifier = Modifier
                        .width(barWidth)
                        .height(2.dp),
                    color = Color(0xFF0066FF),
                    trackColor = Color.Gray.copy(alpha = 0.2f)
                )
            } else {
                Text(
                    text = "No upcoming program",
                    style = MaterialTheme.typography.bodySmall,
                    color = Color.Gray
                )
            }
        }
        
        Text(
            text = description,
            style = MaterialTheme.typography.bodySmall,
            color = Color.Gray,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis
        )
    }
}

private fun formatTime(timestamp: Long): String {
    // Timestamps are in epoch seconds, while Date takes milliseconds.
    val date = Date(timestamp * 1000)
    val format = SimpleDateFormat("h:mm a", Locale.getDefault())
    return format.format(date)
}

fun formatProgramTime(program: EpgEntryEntity): String {
    val start = Date(program.startTimestamp * 1000)
    val end = Date(program.stopTimestamp * 1000)
    // Uses a 24-hour clock, unlike the 12-hour formatTime above. Timestamps are also in seconds.
    val format = SimpleDateFormat("HH:mm", Locale.getDefault())
    return "${format.format(start)} - ${format.format(end)}"
}
