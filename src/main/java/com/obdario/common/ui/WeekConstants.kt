@file:JvmName("WeekConstants")
package com.obdario.common.ui

/**
 * Top-level value, exposed to Java callers through the WeekConstants class.
 */
val DAYS_IN_WEEK = 7
