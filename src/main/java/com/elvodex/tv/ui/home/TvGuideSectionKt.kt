package com.elvodex.tv.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Time headers row with group name label spanning full width.
 * Shows time indicators, each one 30 minutes wide.
 */
@Composable
private fun TimeHeadersRow(
    groupName: String,
    timeTicks: List<Long>,
    horizontalScrollState: LazyListState,
    modifier: Modifier = Modifier,
) {
    // Remembered so the formatter is built once per composition rather than on every
    // recomposition. The default locale is read only at that point.
    val timeFormat = remember { SimpleDateFormat("h:mm a", Locale.getDefault()) }
    // One tick box per timeTicks entry, each the width durationToWidth gives for 1800L, which the
    // header note calls 30 minutes.
    val timeIndicatorWidth = remember { durationToWidth(1800L) }
    val halfIndicatorWidth = remember { timeIndicatorWidth / 2 }
    
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Group name label - fixed width
        Box(
            modifier = Modifier
                .width(182.dp)
                .background(Color(0xFF111111))
                .padding(horizontal = 12.dp, vertical = 6.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            Text(
                text = groupName,
                color = Color(0xFF0066FF),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodyLarge
            )
        }
        
        // Time indicators row - scrolls in sync with programs
        Box(
            modifier = Modifier
                .weight(1f)
                .background(Color(0xFF111111))
                .padding(vertical = 8.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // The offset moves the whole row left by half a tick without changing its measured
            // size, so each label box straddles its tick's start instead of beginning there.
            LazyRow(
                // Shifted left by half a tick width
                modifier = Modifier
                    .fillMaxWidth()
                    .offset(x = -halfIndicatorWidth),
                state = horizontalScrollState,
                horizontalArrangement = Arrangement.spacedBy(0.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Each timestamp is its own key, so timeTicks must hold no duplicates: LazyRow
                // throws on a repeated key.
                items(
                    timeTicks,
                    key = { it },
                    contentType = { "time_header" }
                ) { ms ->
                    Box(
                        modifier = Modifier
                            .width(timeIndicatorWidth)
                            .height(32.dp),
                        contentAlignment = Alignment.CenterStart
                    ) {
                        // The tick is epoch milliseconds, so 15:30 local time reads "3:30 PM" in
                        // an English locale.
                        Text(
                            text = timeFormat.format(Date(ms)),
                            color = TvGuideColors.HeaderTextPrimary,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium,
                            modifier = Modifier.padding(start = 4.dp)
                        )
                    }
                }
            }
        }
    }
}
