package com.obdario.common.model

/**
 * A user label: its id (or display position), text and colour.
 */
class Label(var id: Int, var tag: String, var color: String)
