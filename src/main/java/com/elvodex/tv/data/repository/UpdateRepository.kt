/*
 * Checks for a newer app release, downloads its APK and checks the file's SHA-256 against an
 * expected hex value. All methods share one file, "update.apk" in the external cache directory, or
 * the internal cache when that is null. Downloading deletes any earlier file there, and verifying,
 * finding and cleaning up act on whatever that path holds. Network and I/O methods catch every
 * exception and return null or false instead.
 */
package com.elvodex.tv.data.repository

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat

import com.elvodex.tv.data.api.ReleaseApi
import com.elvodex.tv.data.api.ReleaseInfo

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.security.MessageDigest

import okhttp3.OkHttpClient
import okhttp3.Request

class UpdateRepository(
    private val releaseApi: ReleaseApi,
    private val context: Context,
    private val okHttpClient: OkHttpClient,
) {

    suspend fun checkForUpdate(): ReleaseInfo? {
        return try {
            val release = releaseApi.getLatestRelease()
            // The installed package's own version, as the manifest gives it.
            val currentVersionCode = PackageInfoCompat.getLongVersionCode(
                context.packageManager.getPackageInfo(context.packageName, 0)
            )
            // Only a strictly greater version code counts as an update, so an equal one returns
            // null.
            if (release.versionCode > currentVersionCode) release else null
        } catch (e: Exception) {
            null
        }
    }

    suspend fun downloadApk(
        apkUrl: String,
        onProgress: (bytesRead: Long, totalBytes: Long) -> Unit,
    ): File? {
        return try {
            val cacheDir = context.externalCacheDir ?: context.cacheDir
            val apkFile = File(cacheDir, "update.apk")
            // Removes an earlier download, so a failed request below leaves no older file behind.
            if (apkFile.exists()) apkFile.delete()

            val request = Request.Builder().url(apkUrl).build()
            val response = okHttpClient.newCall(request).execute()
            // use closes the response, and with it the body's stream, on every way out.
            response.use {
                // This returns from downloadApk itself, and use still closes the response.
                if (!response.isSuccessful) return null

                val body = response.body ?: return null
                // OkHttp gives -1 when the length is unknown, and onProgress then receives -1 as
                // the total.
                val totalBytes = body.contentLength()
                val inputStream = body.byteStream()
                val outputStream = FileOutputStream(apkFile)
                val buffer = ByteArray(8192)
                var bytesRead = 0L

                var read: Int
                outputStream.use {
                    while (inputStream.read(buffer).also { read = it } != -1) {
                        outputStream.write(buffer, 0, read)
                        bytesRead += read
                        onProgress(bytesRead, totalBytes)
                    }
                }

                apkFile
            }
        } catch (e: Exception) {
            null
        }
    }

    fun verifyApkChecksum(apkFile: File, expectedSha256: String): Boolean {
        return try {
            val digest = MessageDigest.getInstance("SHA-256")
            val inputStream = FileInputStream(apkFile)
            val buffer = ByteArray(8192)
            var bytesRead: Int

            while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                digest.update(buffer, 0, bytesRead)
            }
            inputStream.close()

            val hashBytes = digest.digest()
            // Each byte becomes two lowercase hex digits, for example 0x0A gives "0a", so the
            // comparison ignores case.
            val hex = hashBytes.joinToString("") { "%02x".format(it) }
            hex.equals(expectedSha256, ignoreCase = true)
        } catch (e: Exception) {
            // A missing or unreadable file also yields false.
            false
        }
    }

    fun getDownloadedApkFile(): File? {
        // Must stay the same path that downloadApk writes to.
        val cacheDir = context.externalCacheDir ?: context.cacheDir
        val apkFile = File(cacheDir, "update.apk")
        return if (apkFile.exists()) apkFile else null
    }

    fun cleanupDownloadedApk() {
        getDownloadedApkFile()?.delete()
    }
}
