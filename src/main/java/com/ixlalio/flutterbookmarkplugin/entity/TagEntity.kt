/*
 * Holds one mark category with its name, order weight and mark count, and converts it between a
 * Parcel, the Message.MarkCategory received from the server, and a builder for sending it.
 */
package com.ixlalio.flutterbookmarkplugin.entity

import android.os.Parcel
import android.os.Parcelable
import message.Message

data class TagEntity(
        var id: Long = 0,           //客户端ID
        var name: String = "",      //分类名称
        var addTime: Long = 0,      //添加时间
        var remoteId: Long = -1,    //服务端ID
        var type: Int = 0,          //類型
        var sequence: Int = 0,      //賦予權重
        var markCount: Long = 0
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The field order here must match the positional reads in createFromParcel.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeString(name)
        parcel.writeLong(addTime)
        parcel.writeLong(remoteId)
        parcel.writeInt(type)
        parcel.writeInt(sequence)
        parcel.writeLong(markCount)
    }

    companion object {
        const val THIS = "TagEntity"

        @JvmField
        val CREATOR: Parcelable.Creator<TagEntity> = object : Parcelable.Creator<TagEntity> {
            override fun createFromParcel(parcel: Parcel): TagEntity {
                return TagEntity(parcel.readLong(), parcel.readString() ?: "", parcel.readLong(),
                        parcel.readLong(), parcel.readInt(), parcel.readInt(), parcel.readLong())
            }

            override fun newArray(size: Int): Array<TagEntity?> {
                return arrayOfNulls(size)
            }
        }

        fun create(tag: Message.MarkCategory): TagEntity {
            // A message with clientId 0 reuses categoryId as the local id: for example, clientId 0
            // and categoryId 42 give id 42 and remoteId 42. markCount is not taken from the
            // message and stays 0.
            return TagEntity(if (tag.clientId == 0L) tag.categoryId else tag.clientId, tag.name, tag.addTime,
                    tag.categoryId, tag.type, tag.sequence)
        }
    }

    /**
     * The local id goes into categoryId and markCount into articleNumbers; remoteId and type are
     * not set on the builder.
     */
    fun newBuilder(): Message.MarkCategory.Builder {
        return Message.MarkCategory.newBuilder()
                .setName(name)
                .setAddTime(addTime)
                .setCategoryId(id)
                .setSequence(sequence)
                .setArticleNumbers(markCount)
    }
}
