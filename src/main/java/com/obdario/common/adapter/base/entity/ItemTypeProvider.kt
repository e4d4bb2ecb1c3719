package com.obdario.common.adapter.base.entity

/**
 * An item that tells a multi-type adapter which view type shows it.
 */
interface ItemTypeProvider {
    /**
     * The value must be a type registered with the adapter's addItemType.
     */
    fun getItemType(): Int
}
