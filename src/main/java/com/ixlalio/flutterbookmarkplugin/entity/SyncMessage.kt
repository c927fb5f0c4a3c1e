/*
 * Carries one sync request (an id, a creation time and an optional byte payload) so it can be
 * passed as a Parcel, and compares and hashes messages by payload content rather than by array
 * identity.
 */
package com.ixlalio.flutterbookmarkplugin.entity

import android.os.Parcel
import android.os.Parcelable

data class SyncMessage(var id: Long = 0,                    //同步请求ID
                       var createTime: Long,                //发起同步请求时间
                       var data: ByteArray?) : Parcelable { //同步内容

    /**
     * A data class would compare the ByteArray by reference, so this override counts two messages
     * as equal when id, createTime and the payload bytes match, or when both payloads are null.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other?.javaClass != javaClass) return false

        other as SyncMessage

        if (id != other.id) return false
        if (createTime != other.createTime) return false
        if (data != null) {
            if (other.data == null) return false
            if (!data!!.contentEquals(other.data!!)) return false
        } else if (other.data != null) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + createTime.hashCode()
        result = 31 * result + (data?.contentHashCode() ?: 0)
        return result
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeLong(createTime)
        parcel.writeByteArray(data)
    }

    companion object CREATOR : Parcelable.Creator<SyncMessage> {
        const val THIS = "RequestMessage"

        override fun createFromParcel(parcel: Parcel): SyncMessage = SyncMessage(parcel)

        override fun newArray(size: Int): Array<SyncMessage?> = arrayOfNulls(size)
    }

    /**
     * Reads in the same order as writeToParcel; createByteArray returns null for a payload written
     * as null, so data stays nullable across the round trip.
     */
    constructor(parcel: Parcel) : this(parcel.readLong(), parcel.readLong(), parcel.createByteArray())

}
