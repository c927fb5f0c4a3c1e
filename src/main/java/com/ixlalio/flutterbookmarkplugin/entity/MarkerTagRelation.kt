/*
 * Links one marker to one tag by their ids and can be passed through a Parcel. Unlike a plain id
 * match, equality and hashing cover all three ids.
 */
package com.ixlalio.flutterbookmarkplugin.entity

import android.os.Parcel
import android.os.Parcelable

data class MarkerTagRelation(
    var id:Long = 0,
    var markerId: Long,
    var tagId: Long
) : Parcelable {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MarkerTagRelation) return false
        // Two relations with the same marker and tag but different id are not equal.
        return id == other.id && markerId == other.markerId && tagId == other.tagId
    }

    override fun hashCode(): Int {
        // Combines the three hashes in field order with multiplier 31.
        return (id.hashCode() * 31 + markerId.hashCode()) * 31 + tagId.hashCode()
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MarkerTagRelation> = object : Parcelable.Creator<MarkerTagRelation> {

            // Reads id, markerId, tagId in the order writeToParcel writes them.
            override fun createFromParcel(parcel: Parcel) = MarkerTagRelation(
                parcel.readLong(),
                parcel.readLong(),
                parcel.readLong()
            )

            override fun newArray(size: Int): Array<MarkerTagRelation?> {
                return arrayOfNulls(size)
            }
        }

    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeLong(id)
        writeLong(markerId)
        writeLong(tagId)
    }
}
