/*
 * Holds one note (its highlighted text and range, linked to a local mark and an article) and
 * converts it between an Android Parcel, the Message.NoteItem received from the server, and a
 * builder for sending it back. create maps the message's clientId to id and its id to remoteId,
 * and newBuilder maps them back the other way, so a round trip keeps both identifiers.
 */
package com.ixlalio.flutterbookmarkplugin.entity

import android.os.Parcel
import android.os.Parcelable
import message.Message

data class NoteEntity(
        var id: Long = 0,                       //客户端ID
        var markId: Long,                       //本地Mark的id
        var mid: Long,                          //文章ID
        var remoteId: Long = -1,                //服务端ID
        var range: String = "",                 //划线范围 (Rangy算法)
        val highlightContent: String = "",  //笔记相关的高亮文本内容
        var noteContent: String = "",           //笔记内容
        var addTime: Long = 0,                  //添加时间
        val isOriginal: Boolean                 //原文笔记
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Fields are written in a fixed order that createFromParcel reads back by position, so adding
     * or reordering a field means changing both, or values land in the wrong properties;
     * isOriginal is written as 1 or 0.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeLong(markId)
        parcel.writeLong(mid)
        parcel.writeLong(remoteId)
        parcel.writeString(range)
        parcel.writeString(highlightContent)
        parcel.writeString(noteContent)
        parcel.writeLong(addTime)
        parcel.writeInt(if (isOriginal) 1 else 0)
    }

    companion object {
        const val THIS = "NoteEntity"
        @JvmField
        val CREATOR: Parcelable.Creator<NoteEntity> = object : Parcelable.Creator<NoteEntity> {
            override fun createFromParcel(parcel: Parcel): NoteEntity {
                // Null strings are read back as empty, and any nonzero int becomes isOriginal
                // true.
                return NoteEntity(parcel.readLong(), parcel.readLong(), parcel.readLong(), parcel.readLong(), parcel.readString() ?: "",
                        parcel.readString() ?: "", parcel.readString() ?: "",
                        parcel.readLong(), parcel.readInt() != 0)
            }

            override fun newArray(size: Int): Array<NoteEntity?> {
                return arrayOfNulls(size)
            }
        }

        fun create(note: Message.NoteItem): NoteEntity {
            return NoteEntity(note.clientId, note.clientMarkId, note.mid, note.id, note.rangyString,
                    note.highlightContent, note.noteContent, note.created, note.originalView)
        }
    }

    /**
     * remoteId defaults to -1, so a note that has no server ID yet is sent with id -1 next to its
     * client id.
     */
    fun newBuilder(): Message.NoteItem.Builder {
        return Message.NoteItem.newBuilder()
                .setId(remoteId)
                .setClientId(id)
                .setOriginalView(isOriginal)
                .setMarkId(markId)
                .setNoteContent(noteContent)
                .setMid(mid)
                .setRangyString(range)
                .setCreated(addTime)
                .setHighlightContent(this.highlightContent)
                .setClientMarkId(markId)
    }
}
