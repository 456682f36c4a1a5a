/*
 * Plain holder pairing a title with an Int image, compared by reference.
 */
package com.cyritia.cust.gardenlight.entity

class Operations(
        var title: String,
        var image: Int
)
