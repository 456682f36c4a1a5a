package com.cyritia.cust.gardenlight.entity.message

class BatchDeleteMessage(deleteSelect: Boolean, var batchDelete: Boolean) {
    /**
     * The constructor argument deleteSelect only seeds this property; later writes change the
     * property alone.
     */
    var deleteSelect: Boolean = deleteSelect
}
