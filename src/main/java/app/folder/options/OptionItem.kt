/*
 * Menu reference carried in a bundle; both ways of storing it keep only menuRes.
 */
package app.folder.options

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable

/**
 * One menu resource whose items an OptionsBottomSheet lists. The callers pass it in a bundle both
 * as a Parcelable list and as a Serializable; extra is never set and is not kept.
 */
class OptionItem(val menuRes: Int, @Transient val extra: Any?) : Parcelable, Serializable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(menuRes)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<OptionItem> {
            // The parcel holds only menuRes, so extra is null after a round trip, just as it is
            // after Java serialization through @Transient.
            override fun createFromParcel(source: Parcel) = OptionItem(source.readInt(), null)
            override fun newArray(size: Int) = arrayOfNulls<OptionItem>(size)
        }
    }
}
