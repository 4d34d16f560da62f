/*
 * Declares a Retrofit suspend call that fetches the latest release descriptor.
 */
package com.elvodex.tv.data.api

import retrofit2.http.GET

interface ReleaseApi {
  @GET("/api/releases/latest")
  suspend fun getLatestRelease(): ReleaseInfo
}
