/*
 * Holds lock-operation state: a completion flag, the posted result, and a reusable Fpu.
 */
package app.lock.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.lock.Fpu

class LockVideoViewModel: ViewModel() {
    var loaded = false
    val resultLiveData = MutableLiveData<Boolean?>()
    var fpu: Fpu? = null
}
