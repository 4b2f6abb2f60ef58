/*
 * Holds an id, a nullable name and a track count, and carries them across Android Parcels. The
 * secondary constructor reads the fields back in the order writeToParcel writes them, and CREATOR
 * lets the framework rebuild single instances and arrays.
 */
package app.filebrowser.model

import android.os.Parcel
import android.os.Parcelable

@Suppress("unused")
class NamedItem(var id: Long, var name: String?) : Parcelable {

    /**
     * Not a constructor parameter, so it is set only by the Parcel constructor or a later
     * assignment; it starts at 0.
     */
    var trackCount = 0

    /**
     * Reads id, name, trackCount in the same order writeToParcel writes them; reordering either
     * side misreads every field.
     */
    constructor(parcel: Parcel) : this(parcel.readLong(), parcel.readString()) {
        trackCount = parcel.readInt()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeString(name)
        parcel.writeInt(trackCount)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<NamedItem> {
            override fun createFromParcel(parcel: Parcel): NamedItem {
                return NamedItem(parcel)
            }

            override fun newArray(size: Int) = arrayOfNulls<NamedItem?>(size)
        }
    }
}
