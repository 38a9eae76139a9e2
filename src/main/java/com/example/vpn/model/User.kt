/*
 * Models a user account that from builds out of a JSON object and toJson writes back with the same
 * snake_case keys, so stored output can be parsed again by from.
 */
package com.example.vpn.model

import org.json.JSONObject

data class User(
  val id: Int,
  val username: String,
  val nickname: String,
  val email: String?,
  val planId: Int,
  val planName: String,
  val planExpireAt: String?,
  val planExpireDays: Int,
  val isVip: Boolean
) {
  companion object {
    fun from(json: JSONObject): User {
      // username is read first so that nickname can fall back to it; for example,
      // {"username":"ann","nickname":" "} gives the nickname "ann".
      val username = json.optString("username")
      return User(
        id = json.optInt("id"),
        username = username,
        nickname = json.optString("nickname").ifBlank { username },
        email = json.stringOrNull("email"),
        planId = json.optInt("plan_id", 1),
        planName = json.optString("plan_name", "免费版"),
        planExpireAt = json.stringOrNull("plan_expire_at"),
        planExpireDays = json.optInt("plan_expire_days"),
        isVip = json.optBoolean("is_vip")
      )
    }
  }

  /**
   * Null email and plan_expire_at are written as JSONObject.NULL, because put with a plain null
   * would remove the key instead of storing it.
   */
  fun toJson(): JSONObject = JSONObject()
    .put("id", id)
    .put("username", username)
    .put("nickname", nickname)
    .put("email", email ?: JSONObject.NULL)
    .put("plan_id", planId)
    .put("plan_name", planName)
    .put("plan_expire_at", planExpireAt ?: JSONObject.NULL)
    .put("plan_expire_days", planExpireDays)
    .put("is_vip", isVip)
}
