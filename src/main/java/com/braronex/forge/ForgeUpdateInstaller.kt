/*
 * Downloads the Android build described by a ForgeUpdateInfo into the app cache, checks its
 * SHA-256 against the published value, and hands the file to the system package installer.
 * downloadAndOpenInstaller runs the steps in order: it rejects unpublished or non-Android builds,
 * requires permission to install unknown apps, downloads on the IO dispatcher, then starts the
 * installer activity on the main dispatcher. Every failure surfaces as an IOException whose
 * message is meant for the user.
 */
package com.braronex.forge

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

object ForgeUpdateInstaller {
  suspend fun downloadAndOpenInstaller(
    context: Context,
    update: ForgeUpdateInfo,
    client: OkHttpClient = OkHttpClient(),
  ): String {
    if (!update.available) throw IOException("${update.label} build is not published")
    if (update.platform != "android") {
      throw IOException("Android updater cannot install ${update.platform}")
    }
    // The permission is checked before downloading, so a refused permission costs no transfer.
    ensureInstallPermission(context)
    val apk = withContext(Dispatchers.IO) { downloadApk(context, update, client) }
    withContext(Dispatchers.Main) { openInstaller(context, apk, update.contentType) }
    return "Android installer opened for ${update.version}"
  }

  private fun ensureInstallPermission(context: Context) {
    // When installs are already allowed this returns at once; otherwise it opens the settings
    // screen and then throws, so the user must tap again after granting.
    if (context.packageManager.canRequestPackageInstalls()) return
    val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    context.startActivity(intent)
    throw IOException("Allow installs from Forge, then tap Install update again")
  }

  private fun downloadApk(context: Context, update: ForgeUpdateInfo, client: OkHttpClient): File {
    val request = Request.Builder()
      .url(update.downloadUrl)
      .header("accept", "application/vnd.android.package-archive,application/octet-stream")
      .build()
    val updatesDir = File(context.cacheDir, "forge-updates").apply { mkdirs() }
    // The name carries the version, so versionCode 42 with version 1.2.0 gives forge-42-1.2.0.apk,
    // and downloading the same build again overwrites that file.
    val apk = File(updatesDir, "forge-${update.versionCode}-${update.version}.apk")
    client.newCall(request).execute().use { response ->
      if (!response.isSuccessful) throw IOException("Forge APK download returned ${response.code}")
      val body = response.body ?: throw IOException("empty Forge APK download")
      apk.outputStream().use { output ->
        body.byteStream().use { input -> input.copyTo(output) }
      }
    }
    // This runs after the whole body is written, so the check covers the complete file.
    verifyChecksum(apk, update.checksumSha256)
    return apk
  }

  private fun verifyChecksum(apk: File, expectedSha256: String?) {
    // Trimming and lower-casing let a padded or upper-case digest match sha256's lower-case
    // output, while a null or blank digest rejects the build.
    val expected = expectedSha256?.trim()?.lowercase().orEmpty()
    if (expected.isEmpty()) throw IOException("Forge APK checksum is missing")
    val actual = sha256(apk)
    if (actual != expected) {
      // Only a mismatch deletes the file; a missing checksum leaves it in the cache.
      apk.delete()
      throw IOException("Forge APK checksum mismatch")
    }
  }

  private fun sha256(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
      val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
      while (true) {
        val read = input.read(buffer)
        // read returns -1 at the end of the stream, and a result of 0 also ends the loop.
        if (read <= 0) break
        digest.update(buffer, 0, read)
      }
    }
    // Each byte becomes two lower-case hex digits, so -1 becomes ff, and the 32-byte digest
    // becomes 64 characters.
    return digest.digest().joinToString("") { byte -> "%02x".format(byte) }
  }

  private fun openInstaller(context: Context, apk: File, contentType: String) {
    val authority = "${context.packageName}.updatefiles"
    // getUriForFile fails unless a FileProvider registered under this authority covers the
    // forge-updates cache folder.
    val uri = FileProvider.getUriForFile(context, authority, apk)
    val mimeType = contentType.ifBlank { "application/vnd.android.package-archive" }
    // The read grant lets the installer open the content URI, and NEW_TASK is required when
    // context is not an Activity.
    val intent = Intent(Intent.ACTION_VIEW)
      .setDataAndType(uri, mimeType)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    context.startActivity(intent)
  }
}
