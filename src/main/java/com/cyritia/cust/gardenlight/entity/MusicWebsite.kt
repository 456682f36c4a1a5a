/*
 * Describes a music site by an Int name, a site string and an Int icon; equality and hashCode both
 * cover exactly these three fields, so equal entries hash alike.
 */
package com.cyritia.cust.gardenlight.entity

data class MusicWebsite(
        var name: Int,
        var site: String,
        var icon: Int
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MusicWebsite) return false

        if (name != other.name) return false
        if (site != other.site) return false
        if (icon != other.icon) return false

        return true
    }

    override fun hashCode(): Int {
        var result = name
        result = 31 * result + site.hashCode()
        result = 31 * result + icon
        return result
    }
}
