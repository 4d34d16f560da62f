/*
 * Models the login reply Gson parses: user_info carries an auth code and an optional message, and
 * server_info carries an optional url.
 */
package com.elvodex.tv.data.model

import com.google.gson.annotations.SerializedName

// Authentication Response
data class XtreamLoginResponse(
    @SerializedName("user_info")
    val userInfo: XtreamUserInfo,
    @SerializedName("server_info")
    val serverInfo: XtreamServerInfo
)

data class XtreamUserInfo(
    @SerializedName("auth")
    val auth: Int,
    @SerializedName("message")
    val message: String?
)

data class XtreamServerInfo(
    @SerializedName("url")
    val url: String?
)
