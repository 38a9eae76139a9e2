/*
 * Holds one session record built from a JSON object by mapping snake_case keys onto typed fields,
 * where org.json's opt getters turn absent numbers into 0 and absent strings into empty strings.
 */
package com.example.vpn.model

import org.json.JSONObject

data class SessionInfo(
  val id: Int,
  val nodeName: String,
  val status: String,
  val uploadBytes: Long,
  val downloadBytes: Long,
  val startedAt: String,
  val endedAt: String?
) {
  companion object {
    fun from(json: JSONObject): SessionInfo {
      return SessionInfo(
        id = json.optInt("id"),
        nodeName = json.optString("node_name"),
        status = json.optString("status"),
        uploadBytes = json.optLong("upload_bytes"),
        downloadBytes = json.optLong("download_bytes"),
        startedAt = json.optString("started_at"),
        endedAt = json.stringOrNull("ended_at")
      )
    }
  }
}
