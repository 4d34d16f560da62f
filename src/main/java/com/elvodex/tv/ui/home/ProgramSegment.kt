package com.elvodex.tv.ui.home

import com.elvodex.tv.data.model.EpgEntryEntity

/**
 * A time span from [start] to [end], optionally tied to an EPG program.
 */
private data class ProgramSegment(
    val start: Long,
    val end: Long,
    val program: EpgEntryEntity?
)
