/*
 * Immutable track record passed between screens as a Parcelable. Data-class equality covers the
 * twelve constructor fields only, so two copies of the same row compare equal. The derived
 * properties, such as path, coverPath and isNew, read those fields and store nothing of their own,
 * except name, which is copied from title at construction.
 */
package app.filebrowser.model

import android.os.Parcel
import android.os.Parcelable

/**
 * One MediaStore audio row, or one element of the playing queue. The constructor follows the
 * column order of SongActions.TRACK_PROJECTION; id -1 means no song.
 */
data class Song(
    @JvmField val id: Int,
    @JvmField val title: String,
    @JvmField val track: Int,
    @JvmField val year: Int,
    @JvmField val duration: Long,
    @JvmField val data: String,
    @JvmField val dateAdded: Long,
    @JvmField val albumId: Int,
    @JvmField val album: String?,
    @JvmField val artistId: Int,
    @JvmField val artist: String?,
    @JvmField val composer: String?
) : Parcelable {

    /** The title under the name the list headers read. */
    val name: String = title

    val path: String
        get() = data

    val coverPath: Long
        get() = albumId.toLong()

    /** The line shown under the title in track rows. */
    val resolution: String?
        get() = artist

    /** Added in the last 28 days (dateAdded is in seconds), as albums count as new. */
    val isNew: Boolean
        get() = dateAdded > System.currentTimeMillis() / 1000 - 2419200

    /**
     * Reads the fields in writeToParcel's order, so the two must change together. A null title or
     * data comes back as "", while album, artist and composer stay nullable.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(), parcel.readString() ?: "", parcel.readInt(), parcel.readInt(),
        parcel.readLong(), parcel.readString() ?: "", parcel.readLong(), parcel.readInt(),
        parcel.readString(), parcel.readInt(), parcel.readString(), parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(title)
        parcel.writeInt(track)
        parcel.writeInt(year)
        parcel.writeLong(duration)
        parcel.writeString(data)
        parcel.writeLong(dateAdded)
        parcel.writeInt(albumId)
        parcel.writeString(album)
        parcel.writeInt(artistId)
        parcel.writeString(artist)
        parcel.writeString(composer)
    }

    override fun describeContents() = 0

    companion object {
        /**
         * The shared no-song value: its ids are -1 and its times zero, so isNew is false for it.
         */
        @JvmField
        val EMPTY = Song(-1, "", -1, -1, 0, "", 0, -1, "", -1, "", "")

        @JvmField
        val CREATOR = object : Parcelable.Creator<Song> {
            override fun createFromParcel(parcel: Parcel) = Song(parcel)

            override fun newArray(size: Int) = arrayOfNulls<Song?>(size)
        }
    }
}
