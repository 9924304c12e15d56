/*
 * Holds the ID strings of the GATT service and its two characteristics.
 */
package com.selralin.keyless

data class BLeSocketConfiguration(
    val serviceID: String,
    val notifyCharacteristicID: String,
    val writeCharacteristicID: String
)
