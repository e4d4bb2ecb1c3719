@file:JvmName("LoginWays")
package com.obdario.common.ui

/**
 * Login way of a phone login, as the server and the stored user prefs know it; exposed to Java
 * callers through the LoginWays class.
 */
const val PHONE_LOGIN_WAY = 7
