package com.cyritia.cust.gardenlight.entity.message

/**
 * Wraps a single mutable check flag and adds no behaviour.
 */
class Message4(var check: Boolean)
