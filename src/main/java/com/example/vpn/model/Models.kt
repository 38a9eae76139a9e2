/*
 * org.json helpers that skip missing, null or blank values rather than throwing.
 */
package com.example.vpn.model

import org.json.JSONArray
import org.json.JSONObject

/**
 * Absent keys and JSON null give null, as does blank text.
 */
internal fun JSONObject.stringOrNull(key: String): String? =
    if (isNull(key)) null else optString(key).takeIf { it.isNotBlank() }

internal fun JSONArray.stringList(): List<String> =
    (0 until length()).mapNotNull { optString(it).takeIf { s -> s.isNotBlank() } }

/**
 * Elements that are not objects, or that block maps to null, are left out.
 */
fun <T> JSONArray.mapObjects(block: (JSONObject) -> T?): List<T> =
    (0 until length()).mapNotNull { i -> optJSONObject(i)?.let(block) }
