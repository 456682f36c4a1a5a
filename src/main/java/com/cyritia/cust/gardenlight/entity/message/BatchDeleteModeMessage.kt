/*
 * Carries a single mutable flag saying whether batch-delete mode should be shown.
 */
package com.cyritia.cust.gardenlight.entity.message

class BatchDeleteModeMessage(var showBatchDelete: Boolean)
