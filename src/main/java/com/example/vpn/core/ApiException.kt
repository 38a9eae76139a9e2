/*
 * Exception carrying a message and a numeric code, -1 when none is given.
 */
package com.example.vpn.core

class ApiException(message: String, val code: Int = -1) : Exception(message)
