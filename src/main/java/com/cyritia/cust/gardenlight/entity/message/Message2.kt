package com.cyritia.cust.gardenlight.entity.message

class Message2(deteleSelect: Boolean, var batchDelete: Boolean) {
    /**
     * The constructor argument deteleSelect only seeds this property; later writes change
     * deleteSelect alone.
     */
    var deleteSelect: Boolean = deteleSelect
}
