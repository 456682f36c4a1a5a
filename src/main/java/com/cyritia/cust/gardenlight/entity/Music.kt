/*
 * Holds metadata for one audio file. Equality compares only id, so two entries with the same id
 * are equal whatever their other fields hold.
 */
package com.cyritia.cust.gardenlight.entity

data class Music(
        var id: Int,
        var title: String,
        var album: String,
        var artist: String,
        var name: String,
        var type: String,
        var path: String,
        var size: Long,
        var duration: Long
) {

    /**
     * Produces comma-separated JSON-style key/value pairs without enclosing braces and with a
     * trailing comma, leaving out album; string values are inserted unescaped.
     */
    override fun toString(): String {
        return "\"id\":" + id +
                ", \"title\":\"" + title +
                "\", \"artist\":\"" + artist +
                "\", \"name\":\"" + name +
                "\", \"type\":\"" + type +
                "\", \"path\":\"" + path +
                "\", \"size\":" + size +
                ", \"duration\":" + duration + ", "
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || other !is Music) return false

        return other.id == id
    }

    override fun hashCode(): Int {
        // Folds every field in with the usual multiply-by-31 step, starting from id.
        var result = id
        result = 31 * result + title.hashCode()
        result = 31 * result + album.hashCode()
        result = 31 * result + artist.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + path.hashCode()
        result = 31 * result + size.hashCode()
        result = 31 * result + duration.hashCode()
        return result
    }

}
