package com.elvodex.tv.ui.login

/** Login loading phases. */
enum class LoadingPhase { Idle, Authenticating, LoadingPlaylist, Complete }
