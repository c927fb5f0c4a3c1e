/*
 * Holds one bookmark record and converts it between three forms: this data class, an Android
 * Parcel, and the Message.MarkItem message. create builds an entity from a MarkItem, and
 * newBuilder goes the other way, either copying fields one by one or, when raw bytes are stored in
 * data, merging those bytes. writeToParcel and CREATOR.createFromParcel must handle the seventeen
 * fields in the same order. Equality and hashing look only at id.
 */
package com.ixlalio.flutterbookmarkplugin.entity

import android.os.Parcel
import android.os.Parcelable
import message.Message

@Suppress("MemberVisibilityCanBePrivate")
data class MarkerEntity(
        var id: Long = 0L,
        var state: Int = STATE_UNREAD,
        var isFavor: Int = 0,
        var addTime: Long,
        var data: ByteArray? = null,
        var scrollY: Int = 0,
        val shortDesc: String? = null,
        val html: String? = null,
        var remoteId: Long = -1L,
        val title: String? = null,
        val url: String? = null,
        val coverUrl: String? = null,
        var userTitle: String? = null,
        var isParsed: Boolean = false,
        var siteName: String? = null,
        var isCache: Boolean = false,
        var processFinished: Int = 0
) : Parcelable {

    /**
     * Only id is compared, so two entities with the same id but different titles or states are
     * equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other?.javaClass != MarkerEntity::class.java) return false

        other as MarkerEntity
        return id == other.id

    }

    /**
     * Hashes id alone to stay consistent with equals.
     */
    override fun hashCode(): Int {
        return id.hashCode()
    }

    /**
     * When data is null, null text fields are sent as empty strings. isFavor counts as collected
     * only when it equals 1. processFinished maps to true only when it equals
     * STATE_PROCESS_FINISHED, so a stored 1 gives false.
     */
    fun newBuilder(): Message.MarkItem.Builder {
        return if (data == null) {
            Message.MarkItem.newBuilder()
                    .setMarkId(remoteId)
                    .setState(state)
                    .setAddTime(addTime)
                    .setShortDesc(shortDesc ?: "")
                    .setClientId(id)
                    .setTitle(title ?: "")
                    .setUserTitle(userTitle ?: "")
                    .setUrl(url ?: "")
                    .setCoverUrl(coverUrl ?: "")
                    .setSiteName(siteName ?: "")
                    .setIsCollected(isFavor == 1)
                    .setProcessFinished(processFinished == STATE_PROCESS_FINISHED)
        } else {
            // Stored bytes take precedence. Only the collected flag is overridden from isFavor, so
            // local changes to fields such as state or userTitle are not carried into this
            // builder.
            Message.MarkItem.newBuilder()
                    .mergeFrom(data)
                    .setIsCollected(isFavor == 1)
        }
    }

    companion object {
        const val STATE_UNREAD = 0
        const val STATE_READ = 1
        const val STATE_READING = 2
        /**
         * Used as the processFinished value, not as a state value.
         */
        const val STATE_PROCESS_FINISHED = 3
        const val KEY_ID = "markerId"

        const val THIS = "MarkerEntity"

        @JvmField
        val CREATOR: Parcelable.Creator<MarkerEntity> = object : Parcelable.Creator<MarkerEntity> {

            // Arguments are positional in constructor order and must mirror writeToParcel exactly.
            // Ints that are not zero become true for isParsed and isCache.
            override fun createFromParcel(source: Parcel) = MarkerEntity(
                    source.readLong(),
                    source.readInt(),
                    source.readInt(),
                    source.readLong(),
                    source.createByteArray(),
                    source.readInt(),
                    source.readString(),
                    source.readString(),
                    source.readLong(),
                    source.readString(),
                    source.readString(),
                    source.readString(),
                    source.readString(),
                    source.readInt() != 0,
                    source.readString(),
                    source.readInt() != 0,
                    source.readInt()
            )

            override fun newArray(size: Int): Array<MarkerEntity?> {
                return arrayOfNulls(size)
            }

        }

        /**
         * id falls back to markId when clientId is 0: clientId 0 with markId 42 gives id 42 and
         * remoteId 42. data, scrollY and isCache keep their defaults. A true processFinished
         * becomes 3, otherwise 0.
         */
        fun create(marker: Message.MarkItem): MarkerEntity {
            return MarkerEntity(
                    id = if (marker.clientId == 0L) marker.markId else marker.clientId,
                    state = marker.state,
                    isFavor = if (marker.isCollected) 1 else 0,
                    addTime = marker.addTime,
                    shortDesc = marker.shortDesc ?: "",
                    html = marker.html ?: "",
                    remoteId = marker.markId,
                    title = marker.title ?: "",
                    userTitle = marker.userTitle ?: "",
                    url = marker.url ?: "",
                    coverUrl = marker.coverUrl ?: "",
                    siteName = marker.siteName ?: "",
                    isParsed = marker.isParsed,
                    processFinished = if (marker.processFinished) STATE_PROCESS_FINISHED else 0
            )
        }

    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeLong(id)
        writeInt(state)
        writeInt(isFavor)
        writeLong(addTime)
        // A null array round-trips as null through createByteArray.
        writeByteArray(data)
        writeInt(scrollY)
        writeString(shortDesc)
        writeString(html)
        writeLong(remoteId)
        writeString(title)
        writeString(url)
        writeString(coverUrl)
        writeString(userTitle)
        // Booleans are written as 1 or 0 because they are read back with readInt.
        writeInt(if (isParsed) 1 else 0)
        writeString(siteName)
        writeInt(if (isCache) 1 else 0)
        writeInt(processFinished)
    }
}
