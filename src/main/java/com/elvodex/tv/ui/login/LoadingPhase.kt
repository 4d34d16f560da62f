package com.elvodex.tv.ui.login

/** Login loading phases. */
internal enum class LoadingPhase { Idle, Authenticating, LoadingPlaylist, Complete }
