package com.elvodex.tv.ui.home

import com.elvodex.tv.data.model.LiveStreamEntity

// Stable LazyColumn contentType for the channel rows
internal val channelContentType: (LiveStreamEntity) -> Any? = { "channel" }
