/*
 * Describes a release with its APK URL and SHA-256 string; notes and minimum supported version are
 * optional.
 */
package com.elvodex.tv.data.api

data class ReleaseInfo(
  val versionCode: Int,
  val versionName: String,
  val apkUrl: String,
  val sha256: String,
  val notes: String? = null,
  val minSupportedVersionCode: Int? = null
)
