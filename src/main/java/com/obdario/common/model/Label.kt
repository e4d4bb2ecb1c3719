package com.obdario.common.model

/**
 * A user label: its id (or display position), text and colour, whether it is chosen, and the level
 * it is shown at.
 */
class Label @JvmOverloads constructor(var id: Int, var tag: String, var color: String, var isChecked: Boolean = false) {
    /**
     * Java gets a three-argument constructor with isChecked false; level starts at 0.
     */
    var level: Int = 0
}
