/*
 * Collects named values in a map; putting an existing key replaces its value.
 */
package com.obdario.common.provider.params

class Params {

    private val map = HashMap<String, Any>()

    fun put(key: String, value: Any) {
        map[key] = value
    }

}
