/*
 * Parcelable MediaStore playlist; songCount sits outside the constructor, so it is 0 unless it is
 * set or read from a parcel.
 */
package app.filebrowser.model

import android.os.Parcel
import android.os.Parcelable

/**
 * One MediaStore audio playlist; the no-argument form (id -1) stands for none.
 */
class Playlist(var id: Int, var name: String) : Parcelable {

    var songCount = 0

    constructor() : this(-1, "")

    /**
     * Reads id, name and songCount in the order writeToParcel writes them; a null name becomes "".
     */
    constructor(parcel: Parcel) : this(parcel.readInt(), parcel.readString() ?: "") {
        songCount = parcel.readInt()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(name)
        parcel.writeInt(songCount)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Playlist> {
            override fun createFromParcel(parcel: Parcel) = Playlist(parcel)

            override fun newArray(size: Int) = arrayOfNulls<Playlist?>(size)
        }
    }
}
