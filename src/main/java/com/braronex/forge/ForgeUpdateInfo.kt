/*
 * Holds one published build's metadata, which the installer uses to check, fetch, name, verify and
 * open the APK.
 */
package com.braronex.forge

data class ForgeUpdateInfo(
  val platform: String,
  val label: String,
  val version: String,
  val versionCode: Long,
  val channel: String,
  val available: Boolean,
  val downloadUrl: String,
  val downloadPath: String,
  val checksumSha256: String?,
  val sizeBytes: Long?,
  val contentType: String,
  val releaseNotes: List<String>,
  val mandatory: Boolean,
)
