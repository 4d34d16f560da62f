package com.elvodex.tv.data.model

import com.google.gson.annotations.SerializedName

// Authentication Response
data class XtreamLoginResponse(
    @SerializedName("user_info")
    val userInfo: XtreamUserInfo,
    @SerializedName("server_info")
    val serverInfo: XtreamServerInfo
)
