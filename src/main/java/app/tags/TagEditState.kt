/*
 * Keeps the artwork file to embed and a flag set to true once saved tags are rescanned.
 */
package app.tags

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import java.io.File

class TagEditState : ViewModel() {
    var artworkFile: File? = null
    val status = MutableLiveData<Boolean>()
}
