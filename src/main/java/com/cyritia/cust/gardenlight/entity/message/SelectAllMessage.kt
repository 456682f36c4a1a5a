/*
 * Carries a single mutable flag, check, for a select-all message.
 */
package com.cyritia.cust.gardenlight.entity.message

class SelectAllMessage(var check: Boolean)
