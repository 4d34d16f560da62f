package com.elvodex.tv.ui.home

import com.elvodex.tv.data.model.LiveStreamEntity

// ---- Stable LazyColumn key for the channel rows ----
internal val channelStreamIdKey: (LiveStreamEntity) -> Any = { it.streamId }
