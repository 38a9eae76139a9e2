/*
 * Holds aggregate usage totals parsed from a JSON object, where absent keys read as 0 through
 * org.json's opt getters.
 */
package com.example.vpn.model

import org.json.JSONObject

data class Stats(
  val sessionCount: Int,
  val uploadBytes: Long,
  val downloadBytes: Long,
  val totalBytes: Long,
  val onlineSeconds: Long
) {
  companion object {
    fun from(json: JSONObject): Stats = Stats(
      sessionCount = json.optInt("session_count"),
      uploadBytes = json.optLong("upload_bytes"),
      downloadBytes = json.optLong("download_bytes"),
      totalBytes = json.optLong("total_bytes"),
      onlineSeconds = json.optLong("online_seconds")
    )
  }
}
